/*
 * Deletes a local plan event by its id, getting the DAO only when called.
 */
package top.bravebex.campus.ui.plan

import top.bravebex.campus.data.local.CampusDao
import top.bravebex.campus.data.local.PlanEvent

/** 删除一条本地日程。 */
suspend fun deletePlan(dao: () -> CampusDao, event: PlanEvent) {
    dao().deletePlan(event.id)
}
