/*
 * Builds today's widget preview model from the app database, or returns null when the context's
 * application is not CampusApplication.
 */
package top.bravebex.campus.ui.me

import android.content.Context

import java.time.LocalDate

import top.bravebex.campus.CampusApplication
import top.bravebex.campus.domain.loadToday
import top.bravebex.campus.domain.toPlanNow
import top.bravebex.campus.widget.WidgetModel
import top.bravebex.campus.widget.buildWidgetModel

suspend fun loadWidgetPreviewModel(app: Context, deskRows: Int): WidgetModel? {
    val application = app.applicationContext as? CampusApplication ?: return null
    val today = LocalDate.now().toString()
    // If reading today's plans fails, an empty list is used so the preview still builds, but
    // loadToday below has no such guard.
    val plans = runCatching {
        application.db.dao().plansOnce(today).map { it.toPlanNow() }
    }.getOrDefault(emptyList())
    val st = loadToday(application.db)
    return buildWidgetModel(st, deskRows, plans)
}
