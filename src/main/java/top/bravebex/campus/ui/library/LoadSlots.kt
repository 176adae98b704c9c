/*
 * Returns the first slot list emitted for courseId, which may be null, or an empty list if that
 * read fails.
 */
package top.bravebex.campus.ui.library

import kotlinx.coroutines.flow.first
import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.data.local.Slot

internal suspend fun loadSlots(db: CampusDb, courseId: Int?): List<Slot> =
    runCatching { db.dao().slotsOfCourse(courseId).first() }.getOrDefault(emptyList<Slot>())
