/*
 * Writes one Meta entry that sets the resync flag to no.
 */
package top.bravebex.campus.ui.me

import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.data.local.Meta

/** 把课表重采标记（timetable_resync）置回「no」 */
internal suspend fun resetTimetableResync(db: CampusDb) {
    // The entry is wrapped in a list because putMeta takes a list.
    db.dao().putMeta(listOf(Meta(META_RESYNC, "no")))
}
