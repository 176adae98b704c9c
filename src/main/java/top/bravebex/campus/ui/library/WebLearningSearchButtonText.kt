/*
 * Shows the search button's label, which switches to an in-progress wording while busy.
 */
package top.bravebex.campus.ui.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.WebLearningSearchButtonText(busy: Boolean) {
    Text(if (busy) "搜索中" else "搜索")
}
