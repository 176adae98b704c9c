/*
 * Turns raw profile JSON into a cleaned profile and stores it in the meta table, with a second key
 * holding the date it was saved. Both save and load pass through decode, so stored text is always
 * the cleaned, re-encoded form. A profile whose fields all clean to null is treated as absent.
 */
package top.bravebex.campus.school

import java.time.LocalDate

import kotlinx.serialization.json.Json

import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.data.local.Meta

object SchoolProfileCache {
    const val K_PROFILE = "eams_profile"
    const val K_AT = "eams_profile_at"
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    fun decode(raw: String?): EamsProfile? {
        val s = raw?.trim().orEmpty()
        // A blank string or a literal JSON null both mean there is no profile.
        if (s.isEmpty() || s == "null") return null
        // Malformed or mismatched JSON becomes null instead of throwing.
        val p = runCatching { json.decodeFromString(EamsProfile.serializer(), s) }.getOrNull()
            ?: return null
        val clean = p.copy(
            college = p.college.clean(), major = p.major.clean(), adminClass = p.adminClass.clean(),
            counselor = p.counselor.clean(), status = p.status.clean(), campus = p.campus.clean(),
            grade = p.grade.clean(), program = p.program.clean(), studentId = p.studentId.clean()
        )
        return clean.takeIf { it.hasAnything }
    }

    // Blank values and placeholder dashes count as missing.
    private fun String?.clean(): String? {
        val v = this?.trim()
        // The literal text "null" also counts as missing, and trimming comes first, so " -- "
        // becomes "--" and then null.
        return v.takeUnless { it.isNullOrEmpty() || it == "--" || it == "—" || it == "null" }
    }

    suspend fun load(db: CampusDb): EamsProfile? =
        decode(db.dao().metaGet(K_PROFILE))

    suspend fun updatedAt(db: CampusDb): String? = db.dao().metaGet(K_AT)

    suspend fun save(db: CampusDb, raw: String, at: LocalDate = LocalDate.now()): Boolean {
        // Input that fails to decode returns false and leaves both stored keys unchanged.
        val profile = decode(raw) ?: return false
        db.dao().metaPut(Meta(K_PROFILE, json.encodeToString(EamsProfile.serializer(), profile)))
        // The date is stored as ISO-8601 text from LocalDate.toString, and is written only after
        // the profile write.
        db.dao().metaPut(Meta(K_AT, at.toString()))
        return true
    }
}
