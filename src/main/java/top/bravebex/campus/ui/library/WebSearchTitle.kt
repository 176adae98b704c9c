/*
 * Builds row content that shows the item's title in medium title type, coloured with C.cyan.
 */
package top.bravebex.campus.ui.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import top.bravebex.campus.net.LearningSearchItem
import top.bravebex.campus.ui.theme.C

/**
 * Returned as a RowScope lambda so it can fill the content slot of a row-based component.
 */
@Suppress("FunctionName")
internal fun WebSearchTitle(
    item: LearningSearchItem,
): @Composable RowScope.() -> Unit = {
    Text(
        text = item.title,
        color = C.cyan,
        style = MaterialTheme.typography.titleMedium,
    )
}
