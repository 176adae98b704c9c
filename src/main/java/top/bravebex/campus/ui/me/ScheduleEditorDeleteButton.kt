/*
 * Confirm-delete button for the schedule editor. On click it clears `deleting`, then drops the
 * entry whose id equals `sid` from either the self-study list or the class slot list of the
 * current plan. It passes the resulting plan to `scheduleEditorCommit` with the shared `saving`,
 * `editing` and `message` states.
 */
package top.bravebex.campus.ui.me

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.data.seed.Seed

/**
 * [ScheduleEditor] 中的删除按钮：先将 [deleting] 置为 false，
 * 根据分区 [isStudy] 与条目 [sid] 在 [plan] 里移除对应课或晚自习，再经 [scheduleEditorCommit] 提交。
 */
internal class ScheduleEditorDeleteButton(
    private val scope: CoroutineScope,
    private val db: CampusDb,
    private val context: Context,
    private val deleting: MutableState<Boolean>,
    private val plan: MutableState<Seed?>,
    private val isStudy: MutableState<Boolean>,
    private val sid: MutableState<Int?>,
    private val saving: MutableState<Boolean>,
    private val editing: MutableState<Boolean>,
    private val message: MutableState<String?>,
) {
    /**
     * The `invoke` operator lets a caller render the button by calling an instance like a
     * composable function.
     */
    @Composable
    operator fun invoke() {
        // `deleting` is reset before the null check, so it is cleared even when no plan is loaded
        // and nothing gets committed.
        TextButton(
            onClick = {
                deleting.value = false
                val p = plan.value ?: return@TextButton
                val np = if (isStudy.value) {
                    // Only `selfstudy` changes here. For example, ids [1,2,3] with `sid` 2 become
                    // [1,3]. With no match, an equal plan is still committed.
                    p.copy(
                        selfstudy = p.selfstudy.filter { it.id != sid.value },
                    )
                } else {
                    // Same id filter on `slots`, leaving `selfstudy` untouched.
                    p.copy(slots = p.slots.filter { it.id != sid.value })
                }
                scheduleEditorCommit(scope, db, context, saving, plan, editing, message, np)
            },
        ) { Text("删除") }
    }
}
