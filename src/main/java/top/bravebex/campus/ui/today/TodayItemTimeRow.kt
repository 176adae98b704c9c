/*
 * Lazy-list item that draws one time row with the view's week number.
 */
package top.bravebex.campus.ui.today

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import top.bravebex.campus.domain.TodayView

@Composable
fun LazyItemScope.TodayItemTimeRow(items: List<Any?>, view: TodayView, index: Int) {
    // Throws if the item at index is not a TRow.
    val row = items[index] as TRow
    TimeRow(row, view.weekNo)
}
