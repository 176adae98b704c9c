/*
 * Builds the save button's label for one search item from the shared saved and saving url sets.
 */
package top.bravebex.campus.ui.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import top.bravebex.campus.net.LearningSearchItem

@Suppress("FunctionName")
internal fun WebSearchSaveLabel(
    item: LearningSearchItem,
    savedState: MutableState<Set<String>>,
    savingState: MutableState<Set<String>>,
): @Composable RowScope.() -> Unit = {
    Text(
        text = when {
            // Saved is checked first, so a url that is in both sets shows the saved label.
            item.url in savedState.value -> "已收藏"
            item.url in savingState.value -> "收藏中…"
            else -> "收藏到我的收藏"
        },
    )
}
