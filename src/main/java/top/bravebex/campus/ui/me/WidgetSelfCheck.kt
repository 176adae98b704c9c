/*
 * Builds widget data from today's schedule and plans for a self-check. It returns null when the
 * application context is not CampusApplication.
 */
package top.bravebex.campus.ui.me

import android.content.Context
import top.bravebex.campus.CampusApplication
import top.bravebex.campus.domain.loadToday
import top.bravebex.campus.domain.toPlanNow

/** 用今天的真实课表和计划生成桌面插件数据，供自检用。 */
private suspend fun widgetSelfCheck(ctx: Context): top.bravebex.campus.widget.WidgetModel? {
    val app = ctx.applicationContext as? CampusApplication ?: return null
    // LocalDate.toString gives the yyyy-MM-dd form used as the plans query key.
    val date = java.time.LocalDate.now().toString()
    // A failing plans query becomes an empty list, but a failure in loadToday below still
    // propagates.
    val plans = runCatching { app.db.dao().plansOnce(date).map { it.toPlanNow() } }.getOrDefault(emptyList())
    val today = loadToday(app.db)
    return top.bravebex.campus.widget.buildWidgetModel(today, 3, plans)
}
