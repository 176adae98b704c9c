/*
 * Stores parsed records as JSON under one meta key and their save date under another, the same way
 * the profile cache does.
 */
package top.bravebex.campus.school

import java.time.LocalDate

import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.data.local.Meta

object SchoolRecordsCache {
    const val K_RECORDS = "eams_records"
    const val K_AT = "eams_records_at"

    suspend fun load(db: CampusDb): EamsRecords? =
        runCatching { json.decodeFromString(EamsRecords.serializer(), db.dao().metaGet(K_RECORDS).orEmpty()) }
            .getOrNull()?.takeUnless { it.isEmpty }

    suspend fun updatedAt(db: CampusDb): String? = db.dao().metaGet(K_AT)

    suspend fun save(db: CampusDb, raw: String, at: LocalDate = LocalDate.now()): Boolean {
        // Unparseable input returns false and writes nothing.
        val records = parseRecords(raw) ?: return false
        db.dao().metaPut(Meta(K_RECORDS, json.encodeToString(EamsRecords.serializer(), records)))
        db.dao().metaPut(Meta(K_AT, at.toString()))
        return true
    }
}
