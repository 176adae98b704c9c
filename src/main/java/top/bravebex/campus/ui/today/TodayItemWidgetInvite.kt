/*
 * Lazy-list item that shows the widget invite at the bottom, forwarding its callback.
 */
package top.bravebex.campus.ui.today

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.TodayItemWidgetInvite(onOpenWidgetTheme: () -> Unit) {
    WidgetInviteBottom(onOpenWidgetTheme)
}
