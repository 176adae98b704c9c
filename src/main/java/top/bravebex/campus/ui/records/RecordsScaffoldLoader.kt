/*
 * Loads cached records first, then their update time, as one pair.
 */
package top.bravebex.campus.ui.records

import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.school.EamsRecords
import top.bravebex.campus.school.SchoolRecordsCache

/**
 * Either half may be null.
 */
internal suspend fun loadRecords(db: CampusDb): Pair<EamsRecords?, String?> =
    SchoolRecordsCache.load(db) to SchoolRecordsCache.updatedAt(db)
