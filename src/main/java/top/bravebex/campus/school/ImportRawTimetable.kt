/*
 * Normalizes raw timetable text with the school's adapter and imports it locally, returning the
 * import result with the normalized text.
 */
package top.bravebex.campus.school

import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.data.local.EamsLocalImport

internal suspend fun importRawTimetable(
    school: SchoolProfile,
    raw: String,
    db: CampusDb,
    keepManual: Boolean,
): Pair<EamsLocalImport.ImportResult, String> {
    val cleaned = SchoolRegistry.adapter(school).normalizedActivities(raw)
    val result = EamsLocalImport.import(db, cleaned, keepManual)
    // Throws IllegalStateException when nothing was imported.
    return if (!result.imported) error("课表里没有可导入的课程") else result to cleaned
}
