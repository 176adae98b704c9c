/*
 * Draws the grade summary from the held records as one lazy list item.
 */
package top.bravebex.campus.ui.records

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import top.bravebex.campus.school.EamsRecords

/** 成绩列表中的摘要项。 */
private class GradeSummaryItem(private val records: EamsRecords?) {
    @Composable
    fun LazyItemScope.Item() {
        // Throws if records is null.
        GradeSummary(records!!)
    }
}
