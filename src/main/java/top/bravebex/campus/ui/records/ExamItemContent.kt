/*
 * Draws the exam row at a given lazy list index.
 */
package top.bravebex.campus.ui.records

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import java.time.LocalDate

import top.bravebex.campus.school.ExamEntry

/** 考试列表的行内容：按下标取考试条目并绘制一行。 */
class ExamItemContent(
    private val items: List<ExamEntry>,
    private val today: LocalDate?,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // Throws if today is null; an index outside items also throws.
        ExamRow(items[index], today!!)
    }
}
