/*
 * Switches the schedule editor's content between a list and an edit form, using only state holders
 * supplied by the caller. The editing flag picks the branch. List callbacks fill the shared field
 * states before the form shows. The form reads those same states and writes each change straight
 * back to them. Save, delete and cancel act only through these states or through applyEdit.
 */
package top.bravebex.campus.ui.me

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.data.seed.Seed

/**
 * ScheduleEditor 的内容区路由。
 *
 * 状态分两类：
 * - 列表分支（ScheduleList）：需要 `plan` 当前值 + 4 种"送达 ScheduleList 各 lambda"的进入编辑回调；
 * - 编辑分支（EditArrangement）：各字段 + 对应写回器 + onSave（交给 applyEdit 写入 CampusDb）。
 */
internal class ScheduleEditorBody(
    private val close: () -> Unit,
    private val scope: CoroutineScope,
    private val db: CampusDb,
    private val ctx: Context,
    private val editing: MutableState<Boolean>,
    private val plan: MutableState<Seed?>,
    private val saving: MutableState<Boolean>,
    private val sid: MutableState<Int?>,
    private val isStudy: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val teacher: MutableState<String>,
    private val room: MutableState<String>,
    private val day: MutableIntState,
    private val start: MutableState<String>,
    private val end: MutableState<String>,
    private val weeks: MutableState<Set<Int>>,
    private val message: MutableState<String?>,
    private val deleting: MutableState<Boolean>,
) {
    /**
     * As an operator invoke, an instance is called like a composable, as body(). Each .value read
     * here subscribes this scope, so a change to editing or any field state recomposes it.
     */
    @Composable
    operator fun invoke() {
        // Only editing decides the branch. Flipping it to true in edit, or to false in onCancel,
        // swaps the whole content area.
        if (!editing.value) {
            // 列表分支：每个回调都先用 edit 进入编辑状态。
            // In onAddStudy, isStudy and name are set after edit returns, so these values replace
            // whatever edit wrote to those two states.
            ScheduleList(
                plan = plan.value,
                onEdit = { edit(plan, saving, sid, isStudy, name, teacher, room, day, start, end, weeks, editing) },
                onAddStudy = { edit(plan, saving, sid, isStudy, name, teacher, room, day, start, end, weeks, editing)
                    isStudy.value = true
                    name.value = "早自习"
                },
                onSlotPick = { slot ->
                    edit(plan, saving, sid, isStudy, name, teacher, room, day, start, end, weeks, editing, slot = slot)
                },
                onSelfStudyPick = { ss ->
                    edit(plan, saving, sid, isStudy, name, teacher, room, day, start, end, weeks, editing, selfStudy = ss)
                },
                onClose = close,
            )
        } else {
            // When sid is null, onDelete is passed as null rather than as a lambda, so the form
            // gets no delete action. Delete only raises the deleting flag. Cancel clears editing
            // without touching the field states. Save passes applyEdit the saving and editing
            // states too, so any flag changes after the database write happen there.
            EditArrangement(
                isStudy = isStudy.value,
                name = name.value,
                onNameChange = { name.value = it },
                teacher = teacher.value,
                onTeacherChange = { teacher.value = it },
                room = room.value,
                onRoomChange = { room.value = it },
                day = day.intValue,
                onDayChange = { day.intValue = it },
                startNode = start.value,
                onStartChange = { start.value = it },
                endNode = end.value,
                onEndChange = { end.value = it },
                weeks = weeks.value,
                onWeeksChange = { weeks.value = it },
                saving = saving.value,
                onSave = {
                    applyEdit(
                        plan, name, day, start, end, isStudy, weeks, message, sid, room,
                        scope, db, ctx, saving, editing, teacher,
                    )
                },
                onDelete = sid.value?.let { { deleting.value = true } },
                onCancel = { editing.value = false },
            )
        }
    }
}
