/*
 * Turns harvested JSON text into lists of exams and grades, and computes summary figures from
 * them. parseRecords parses the text with the shared lenient json instance. It flattens each page
 * into row objects with rowsOf, where table rows are keyed through HEADER_KEYS, and reads each
 * field with str by trying alias keys in order. It then removes duplicates and sorts the results.
 * EamsRecords computes its figures on each access, and parseDate pulls a calendar date out of free
 * text.
 */
package top.bravebex.campus.school

import java.time.LocalDate
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@Serializable
data class EamsRecords(
    val exams: List<ExamEntry> = emptyList(),
    val grades: List<GradeEntry> = emptyList(),
) {
    val isEmpty: Boolean get() = exams.isEmpty() && grades.isEmpty()

    /**
     * Point strings that are not numeric are dropped before averaging. For example, "3.7", "4.0"
     * and "A" average to 3.85. The result is null when no point parses.
     */
    val averagePoint: Double?
        get() {
            val points = grades.mapNotNull { it.point?.toDoubleOrNull() }
            return if (points.isEmpty()) null else points.average()
        }

    /**
     * Credits that do not parse are skipped, so the sum is 0.0 when none parse.
     */
    val totalCredits: Double
        get() = grades.mapNotNull { it.credits?.toDoubleOrNull() }.sum()

    // Earliest dated exam that falls on or after the given day.
    fun nextExam(today: LocalDate): ExamEntry? =
        exams.filter { it.date != null && !it.date.isBefore(today) }.minByOrNull { it.date!! }
}

/** 解析 "2026-06-15"、"2026/6/15"、"2026年6月15日" 中的日期。 */
fun parseDate(raw: String?): LocalDate? {
    val s = raw ?: ""
    // find matches anywhere in the text, so "2026-06-15 09:00" still yields a date. The patterns
    // are tried in this order, and only the first match of the first pattern that hits is used.
    val m = Regex("""(\d{4})-(\d{1,2})-(\d{1,2})""").find(s)
        ?: Regex("""(\d{4})/(\d{1,2})/(\d{1,2})""").find(s)
        ?: Regex("""(\d{4})年(\d{1,2})月(\d{1,2})日""").find(s)
        ?: return null
    // An impossible date such as 2026-13-40 makes LocalDate.of throw, and runCatching turns that
    // into null.
    return runCatching {
        LocalDate.of(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt())
    }.getOrNull()
}

/** 安全地取字符串字段，兼容原始值与 {nameZh/name/value: ...} 的写法。 */
private fun JsonObject.str(vararg keys: String): String? {
    for (k in keys) {
        // A direct primitive wins. A nested object is read as nameZh, then name, then value. A key
        // with neither form moves on to the next alias.
        val prim = this[k] as? JsonPrimitive ?: (this[k] as? JsonObject)?.let {
            it["nameZh"] as? JsonPrimitive ?: it["name"] as? JsonPrimitive ?: it["value"] as? JsonPrimitive
        } ?: continue
        val v = prim.content.trim()
        // Placeholder texts count as missing, so the loop falls through to the next alias key.
        if (v.isNotEmpty() && v != "--" && v != "—" && v != "null") return v
    }
    return null
}

internal val json = Json { ignoreUnknownKeys = true; isLenient = true }

/**
 * 解析 harvester 收集到的原始 JSON（形如 {"exams": {...}, "grades": {...}}）。
 *
 * exams 与 grades 各是一个页面对象，兼容两种形态：
 * - arrays 容器：{"arrays": [{"rows": [{...}, ...]}, ...]}；
 * - 表格形态：{"tables": [{"headers": ["课程名称", ...], "rows": [["高等数学", ...], ...]}, ...]}。
 */
fun parseRecords(harvest: String?): EamsRecords? {
    // Blank input, the literal "null", malformed JSON and a top-level non-object all give null
    // rather than an empty record.
    val raw = harvest?.trim().orEmpty()
    if (raw.isEmpty() || raw == "null") return null
    val obj = runCatching { json.parseToJsonElement(raw) as? JsonObject }.getOrNull() ?: return null

    val exams = rowsOf(obj["exams"]).mapNotNull { row ->
        val name = row.str("courseName", "course", "name", "courseNameZh") ?: return@mapNotNull null
        ExamEntry(
            name,
            row.str("examTime", "time", "startTime", "examDate", "beginTime"),
            row.str("room", "examRoom", "place", "classroom", "roomName"),
            row.str("examType", "type", "examTypeName"),
            row.str("status", "examStatus", "statusName"),
        )
    }
        .distinctBy { listOf(it.name, it.time, it.room).joinToString("|") }
        .sortedWith(compareBy({ it.date ?: LocalDate.MAX }, { it.time ?: "" }))

    val grades = rowsOf(obj["grades"]).mapNotNull { row ->
        val name = row.str("courseName", "course", "name", "courseNameZh") ?: return@mapNotNull null
        GradeEntry(
            name,
            row.str("credits", "credit", "courseCredits"),
            row.str("gradePoint", "point", "gp", "gpa"),
            row.str("score", "grade", "finalScore", "totalScore"),
        )
    }
        .distinctBy { it.name }

    // A harvest that yields no named rows is reported as null, the same as unparsable input.
    if (exams.isEmpty() && grades.isEmpty()) return null
    return EamsRecords(exams, grades)
}

/**
 * 把一种 JSON 页面（arrays 数组中的 row 对象、或 tables 表格）摊平成一组对象。
 * arrays.rows 原本就是对象；tables.rows 是字符串数组，按列头转成以字段名为 key 的对象。
 */
private fun rowsOf(page: JsonElement?): List<JsonObject> {
    val container = page as? JsonObject ?: return emptyList()
    val out = mutableListOf<JsonObject>()
    (container["arrays"] as? JsonArray)?.forEach { el ->
        (el as? JsonObject)?.let { ds -> (ds["rows"] as? JsonArray)?.forEach { (it as? JsonObject)?.let(out::add) } }
    }
    (container["tables"] as? JsonArray)?.forEach { el ->
        val table = el as? JsonObject ?: return@forEach
        // A header that is not a primitive becomes "", which matches no HEADER_KEYS entry, so its
        // column is skipped.
        val headers = (table["headers"] as? JsonArray)?.map { (it as? JsonPrimitive)?.content ?: "" } ?: emptyList()
        val rows = table["rows"] as? JsonArray ?: return@forEach
        rows.forEach { rowEl ->
            val cells = (rowEl as? JsonArray)?.map { (it as? JsonPrimitive)?.content ?: "" } ?: return@forEach
            if (cells.isEmpty()) return@forEach
            val mapped = mutableMapOf<String, JsonElement>()
            for (i in headers.indices) {
                // Unknown headers are ignored. Cells beyond the header count, or blank cells, add
                // no key.
                val key = HEADER_KEYS[headers[i]] ?: continue
                cells.getOrNull(i)?.trim()?.takeIf(String::isNotEmpty)?.let { mapped[key] = JsonPrimitive(it) }
            }
            if (mapped.isNotEmpty()) out.add(JsonObject(mapped))
        }
    }
    return out
}

/**
 * Maps Chinese column headers onto the first alias keys that parseRecords asks str for.
 */
private val HEADER_KEYS = mapOf(
    "课程名称" to "courseName",
    "课程代码" to "courseCode",
    "考试时间" to "examTime",
    "考场" to "room",
    "考试类型" to "examType",
    "考试状态" to "status",
    "学分" to "credits",
    "绩点" to "gradePoint",
    "成绩" to "score",
    "总成绩" to "totalScore",
)
