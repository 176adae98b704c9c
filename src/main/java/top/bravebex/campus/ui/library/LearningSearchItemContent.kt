/*
 * Renders one search result row in a lazy list: a title button that hands the item and browser
 * state to BrowseItemAction, a source and kind line, the snippet, optional signals and a save
 * button. The caller owns the saved and saving URL sets, and they decide whether the save button
 * is enabled. SaveItemClick receives the scope, database, saving, saved and hint states.
 */
package top.bravebex.campus.ui.library

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.net.LearningSearchItem
import top.bravebex.campus.ui.theme.C

/**
 * Every row built from one instance shares these MutableState holders, so a change made through
 * them is seen by all rows.
 */
internal class LearningSearchItemContent(
    private val items: List<LearningSearchItem>,
    private val scope: CoroutineScope,
    private val db: CampusDb,
    private val browser: MutableState<String?>,
    private val saved: MutableState<Set<String>>,
    private val saving: MutableState<Set<String>>,
    private val hint: MutableState<String?>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // index must lie within items' bounds, or the list lookup throws.
        val item = items[index]
        Column(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
            TextButton(
                BrowseItemAction(item, browser),
                contentPadding = PaddingValues(0.dp),
                content = WebSearchTitle(item),
            )
            // Any kind other than "video" or "practice", including empty or unknown values, gets
            // the third label.
            val kindLabel = when (item.kind) {
                "video" -> "\u89c6\u9891"
                "practice" -> "\u7ec3\u4e60"
                else -> "\u6587\u6863"
            }
            Text("${item.source} · $kindLabel", color = C.txt3)
            Text(item.snippet, Modifier.padding(top = 5.dp), color = C.txt2)
            // The signals line is skipped when the list is empty; signals [a, b] would show "a ·
            // b".
            if (item.signals.isNotEmpty()) {
                Text(item.signals.joinToString(" · "), color = C.txt3, style = MaterialTheme.typography.bodySmall)
            }
            // Saving is only offered while the URL is neither saved nor being saved
            val enabled = item.url !in saved.value && item.url !in saving.value
            TextButton(SaveItemClick(item, scope, saving, db, saved, hint), enabled = enabled, content = WebSearchSaveLabel(item, saved, saving))
            HorizontalDivider(color = C.line)
        }
    }
}
