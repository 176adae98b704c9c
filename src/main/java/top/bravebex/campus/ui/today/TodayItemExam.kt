/*
 * Lazy-list item that renders the exam strip, forwarding the database and open callback unchanged.
 */
package top.bravebex.campus.ui.today

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import top.bravebex.campus.data.local.CampusDb

@Composable
internal fun LazyItemScope.TodayItemExam(db: CampusDb, onOpenExam: () -> Unit) {
    ExamStrip(db, onOpenExam)
}
