/*
 * Lazy-list item that renders the day's plan section, passing the database, the date string and
 * both plan callbacks through unchanged.
 */
package top.bravebex.campus.ui.today

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.ui.plan.TodayPlanSection

@Composable
internal fun LazyItemScope.TodayItemPlan(
    db: CampusDb,
    today: String,
    onOpenPlan: () -> Unit,
    onAddPlan: () -> Unit,
) {
    TodayPlanSection(db, today, onOpenPlan, onAddPlan)
}
