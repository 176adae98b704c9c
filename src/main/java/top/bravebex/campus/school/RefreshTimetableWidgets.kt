/*
 * Marks the daily timetable check as updated, then refreshes the today widget, in that order.
 */
package top.bravebex.campus.school

import android.content.Context
import top.bravebex.campus.alarm.DailyTimetableCheck
import top.bravebex.campus.widget.TodayWidgetProvider

private fun refreshTimetableWidgets(ctx: Context) {
    DailyTimetableCheck.markUpdated(ctx)
    TodayWidgetProvider.refresh(ctx)
}
