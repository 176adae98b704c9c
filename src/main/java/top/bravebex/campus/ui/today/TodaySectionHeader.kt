/*
 * Lazy-list item for the today section title, whose subtitle counts classes and self-study
 * entries, e.g. 3 and 2 give "3 节课 · 2 项自习".
 */
package top.bravebex.campus.ui.today

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import top.bravebex.campus.domain.TodayView

@Composable
internal fun LazyItemScope.TodaySectionHeader(view: TodayView) {
    SectionTitle("今天", "${view.classes.size} 节课 · ${view.selfstudy.size} 项自习")
}
