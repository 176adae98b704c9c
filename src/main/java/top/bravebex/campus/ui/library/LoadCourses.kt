/*
 * Returns the first list the course query emits, or an empty list if that read fails for any
 * reason.
 */
package top.bravebex.campus.ui.library

import kotlinx.coroutines.flow.first
import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.data.local.Course

internal suspend fun loadCourses(db: CampusDb): List<Course> =
    runCatching { db.dao().courses().first() }.getOrDefault(emptyList<Course>())
