/*
 * Builds the content of a lazy-list item that shows the search result's notice in small body type,
 * coloured with C.txt3.
 */
package top.bravebex.campus.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import top.bravebex.campus.net.LearningSearchResult
import top.bravebex.campus.ui.theme.C

/**
 * A lambda is returned instead of drawing UI here, so the caller can pass it straight to a lazy
 * list item.
 */
@Suppress("FunctionName")
internal fun WebSearchNotice(
    result: LearningSearchResult,
): @Composable LazyItemScope.() -> Unit = {
    Text(
        text = result.notice,
        color = C.txt3,
        style = MaterialTheme.typography.bodySmall,
    )
}
