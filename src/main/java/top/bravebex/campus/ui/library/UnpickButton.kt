/*
 * Button that removes one pick from the saved library. A click sets the busy flag, unpicks the url
 * and reloads the list on the IO dispatcher, posts a message, and then clears the busy flag.
 */
package top.bravebex.campus.ui.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.bravebex.campus.data.library.Library
import top.bravebex.campus.data.local.CampusDb

internal class UnpickButton(
    private val scope: CoroutineScope,
    private val db: CampusDb,
    private val item: Library.LibPick,
    private val busyState: MutableState<Boolean>,
    private val entriesState: MutableState<List<Library.LibPick>>,
    private val removeState: MutableState<Library.LibPick?>,
    private val messageState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(content: @Composable RowScope.() -> Unit) {
        // Reading busyState here recomposes the button when the flag changes, so the button is
        // disabled while a removal runs.
        val enabled = !busyState.value
        // The handler is rebuilt only when scope, db or item changes.
        val onClick: () -> Unit = remember(scope, db, item) {
            {
                // Set before launching, so the next recomposition disables the button while the IO
                // work runs.
                busyState.value = true
                scope.launch {
                    try {
                        withContext(Dispatchers.IO) { Library.unpick(db, setOf(item.url)) }
                        // Reloaded from the database after the unpick, so the list matches the
                        // stored picks.
                        entriesState.value = withContext(Dispatchers.IO) { Library.picks(db) }
                        removeState.value = null
                        messageState.value = "已取消收藏"
                    } catch (e: Exception) {
                        // On failure, the list and removeState keep their old values.
                        messageState.value = "取消失败，请重试"
                    } finally {
                        // Runs on both success and failure, so the button is always enabled again.
                        busyState.value = false
                    }
                }
            }
        }
        TextButton(onClick, enabled = enabled, content = content)
    }
}
