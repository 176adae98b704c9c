/*
 * Wraps a source-note string so it can be drawn as one lazy list item.
 */
package top.bravebex.campus.ui.records

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** 考试列表中的来源说明项。 */
private class ExamSourceNote(private val at: String) {
    @Composable
    fun LazyItemScope.Item() {
        SourceNote(at)
    }
}
