/*
 * Lazy-list item that draws the heading from the given today view.
 */
package top.bravebex.campus.ui.today

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import top.bravebex.campus.domain.TodayView

@Composable
internal fun LazyItemScope.TodayItemHead(view: TodayView) {
    Head(view)
}
