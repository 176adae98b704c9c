/*
 * Turns a JSON array of timetable activities into courses and their slots, then replaces the
 * imported part of the local timetable in one transaction. Activities are grouped by course name
 * plus teacher text, and the first activity of each group supplies the course's credits and
 * category. An activity is skipped if it lacks a name, a weekday from 1 to 7, or a start unit it
 * can work out. The other two entry points only hand off to school-specific code.
 */
package top.bravebex.campus.data.local

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import top.bravebex.campus.domain.UNIT_TIMES
import top.bravebex.campus.school.SchoolProfile
import top.bravebex.campus.school.checkAndSaveReceivedTimetable
import top.bravebex.campus.school.importRawTimetable

/** 把教务课表活动（JSON 数组）写进本机课表；收藏、日程和自习不动。 */
object EamsLocalImport {
    /** counts 的键：courses、slots。 */
    data class ImportResult(val imported: Boolean, val counts: Map<String, Int>)

    /**
     * keepManual：保留本机手动课，只换掉上次导入的和云端的那份；否则用官方课程替换全部课（自习保留）。
     * 一门可导入的课都没有时，原课表不变。
     */
    suspend fun import(db: CampusDb, activities: String, keepManual: Boolean): ImportResult {
        /**
         * A top level that is not an array throws ClassCastException, and array elements that are
         * not objects are dropped.
         */
        val rows = (Json.parseToJsonElement(activities) as JsonArray).mapNotNull { it as? JsonObject }
        /**
         * LinkedHashMap keeps first-seen order, so courses are inserted, and get ids, in input
         * order.
         */
        val byCourse = LinkedHashMap<Pair<String, String?>, MutableList<Slot>>()
        val meta = HashMap<Pair<String, String?>, JsonObject>()
        for (a in rows) {
            val name = a.str("courseName") ?: a.str("name") ?: continue
            val day = a.int("weekday") ?: continue
            if (day !in 1..7) continue
            val startTime = a.str("startTime")
            val endTime = a.str("endTime")
            // If startUnit is missing, the start is found by matching startTime against the start
            // times in UNIT_TIMES. If neither gives a unit, the activity is skipped.
            val start = a.int("startUnit") ?: unitStartingAt(startTime) ?: continue
            // The end unit falls back to the end-time lookup, then to start, which makes a
            // one-unit slot.
            val end = a.int("endUnit") ?: unitEndingAt(endTime) ?: start
            // Missing weekIndexes gives an empty set, and entries that are not numbers are
            // ignored.
            val weeks = (a["weekIndexes"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.intOrNull }?.toSet().orEmpty()
            val key = name to teachersOf(a)
            meta.getOrPut(key) { a }
            // maxOf keeps the range from running backwards. For example, startUnit 5 with endUnit
            // 3 stores 5 to 5.
            byCourse.getOrPut(key) { mutableListOf() } += Slot(
                course_id = null, day = day, start_node = start, end_node = maxOf(start, end), weeks = weeks,
                room = a.str("room"), start_time = startTime, end_time = endTime, source = "eams",
            )
        }
        /**
         * With nothing usable, the database is not touched and the existing timetable stays.
         */
        if (byCourse.isEmpty()) return ImportResult(false, mapOf("courses" to 0, "slots" to 0))
        val entries = byCourse.map { (key, slots) ->
            val a = meta.getValue(key)
            Course(
                name = key.first, teacher = key.second,
                credits = (a["credits"] as? JsonPrimitive)?.doubleOrNull ?: 0.0,
                category = a.str("courseType") ?: a.str("category"), source = "eams",
            ) to slots
        }
        /**
         * keepManual replaces only the eams and cloud rows, so manual courses survive. Otherwise
         * all three sources are replaced.
         */
        val sources = if (keepManual) setOf("eams", "cloud") else TIMETABLE_SOURCES
        val (courses, slots) = db.dao().replaceTimetable(sources, entries)
        return ImportResult(true, mapOf("courses" to courses, "slots" to slots))
    }

    /** 教务原始课表：经学校适配器整理后导入；返回结果和整理后的活动 JSON。 */
    suspend fun importRaw(db: CampusDb, school: SchoolProfile, raw: String, keepManual: Boolean): Pair<ImportResult, String> =
        importRawTimetable(school, raw, db, keepManual)

    /** 收到的现成课程数组：检查作息时间后保存，返回给用户看的结果说明。 */
    suspend fun receiveTimetable(ctx: Context, db: CampusDb, raw: String): String? =
        mutableStateOf("").also { checkAndSaveReceivedTimetable(raw, db, ctx, it) }.value

    /**
     * Trims the value, and treats blank values and non-primitives as missing.
     */
    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Accepts numbers and numeric strings. For example, 3 and " 3 " both give 3, and "x" gives
     * null.
     */
    private fun JsonObject.int(k: String): Int? = (this[k] as? JsonPrimitive)?.let { it.intOrNull ?: it.contentOrNull?.trim()?.toIntOrNull() }

    /**
     * An array mixes plain names and objects with a name field. For example, ["A", {"name": "B"}]
     * becomes "A、B", and a blank result becomes null.
     */
    private fun teachersOf(a: JsonObject): String? = when (val t = a["teachers"] ?: a["teacher"]) {
        is JsonArray -> t.mapNotNull { (it as? JsonPrimitive)?.contentOrNull ?: (it as? JsonObject)?.str("name") }.joinToString("、")
        is JsonPrimitive -> t.contentOrNull
        else -> null
    }?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * The first entry whose start time equals the given text wins. A time that is null or not in
     * the table gives null.
     */
    private fun unitStartingAt(time: String?) = UNIT_TIMES.entries.firstOrNull { it.value.first == time }?.key

    private fun unitEndingAt(time: String?) = UNIT_TIMES.entries.firstOrNull { it.value.second == time }?.key
}
