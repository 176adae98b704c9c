/*
 * Draws the grade row at a given lazy list index.
 */
package top.bravebex.campus.ui.records

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import top.bravebex.campus.school.GradeEntry

/** 成绩列表的行内容：按下标取成绩条目并绘制一行。 */
class GradeItemContent(private val items: List<GradeEntry>) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // There is no bounds check, so an index outside items throws.
        GradeRow(items[index])
    }
}
