/*
 * Imports received timetable text without normalizing it, always passing true where
 * importRawTimetable passes keepManual.
 */
package top.bravebex.campus.school

import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.data.local.EamsLocalImport

internal suspend fun importReceivedTimetable(
    db: CampusDb,
    raw: String,
): EamsLocalImport.ImportResult = EamsLocalImport.import(
    db,
    raw,
    true,
)
