/*
 * Flips a plan's done flag by id: 0 becomes 1, any other value becomes 0.
 */
package top.bravebex.campus.ui.plan

import top.bravebex.campus.data.local.CampusDao
import top.bravebex.campus.data.local.PlanEvent

suspend fun togglePlanDone(dao: () -> CampusDao, p: PlanEvent) {
    dao().setPlanDone(p.id, if (p.done == 0) 1 else 0)
}
