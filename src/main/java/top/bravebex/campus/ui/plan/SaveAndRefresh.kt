/*
 * Persists a plan through the DAO, closes the editor by clearing showEditor, then asks the today
 * widget to refresh; the editor stays open if putPlan throws.
 */
package top.bravebex.campus.ui.plan

import android.content.Context

import androidx.compose.runtime.MutableState

import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.data.local.PlanEvent
import top.bravebex.campus.widget.TodayWidgetProvider

suspend fun saveAndRefresh(
    db: CampusDb,
    ev: PlanEvent,
    showEditor: MutableState<Boolean>,
    appCtx: Context,
) {
    db.dao().putPlan(ev)
    showEditor.value = false
    // A failing widget refresh must not affect the saved plan.
    runCatching { TodayWidgetProvider.refresh(appCtx) }
}
