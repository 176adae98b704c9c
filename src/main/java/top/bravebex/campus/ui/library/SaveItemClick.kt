/*
 * Handles a tap that saves one web search result to the local library. It marks the url as saving,
 * runs Library.add on the IO dispatcher, then marks it as saved and sets a hint message. The saved
 * and saving url sets are shared with WebSearchSaveLabel, which reads them to pick the button
 * text.
 */
package top.bravebex.campus.ui.library

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.bravebex.campus.data.library.Library
import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.net.LearningSearchItem

internal class SaveItemClick(
    private val item: LearningSearchItem,
    private val scope: CoroutineScope,
    private val savingState: MutableState<Set<String>>,
    private val db: CampusDb,
    private val savedState: MutableState<Set<String>>,
    private val hintState: MutableState<String?>,
) : () -> Unit {
    override operator fun invoke() {
        // The url is added before the coroutine starts so the label changes at once; the finally
        // block removes it again on both success and failure.
        savingState.value += item.url
        scope.launch {
            try {
                val n = withContext(Dispatchers.IO) {
                    Library.add(
                        db,
                        listOf(
                            Library.LibPick(
                                url = item.url,
                                title = item.title,
                                kind = if (item.kind == "document") "doc" else item.kind,
                                source = item.source,
                                note = item.snippet,
                            ),
                        ),
                    )
                }
                savedState.value += item.url
                // A zero result picks the already-saved hint, and any positive result picks the
                // newly-saved one.
                hintState.value = if (n > 0) "已收藏，可在「我的收藏」查看" else "已在收藏中"
            } catch (_: Exception) {
                hintState.value = "收藏失败，请重试"
            } finally {
                savingState.value -= item.url
            }
        }
    }
}
