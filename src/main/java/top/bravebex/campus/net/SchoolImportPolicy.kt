/*
 * Reduces a JSON array of imported activities to a fixed set of scheduling keys. activityAllowlist
 * parses the input and drops every element that is not an object or lacks a non-blank courseName.
 * It then re-serializes the surviving objects, with only the allowed keys, as a new array.
 */
package top.bravebex.campus.net

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** 导入课表的白名单：只留排课要用的字段，其余（学号、姓名等）一律丢掉；本地入库和云端上传都用它。 */
object SchoolImportPolicy {
    private val FIELDS = setOf(
        "courseName", "teachers", "room", "weekday", "startUnit", "endUnit",
        "weekIndexes", "startTime", "endTime", "credits", "courseType",
    )

    /** 输入是活动数组的 JSON；没有课名的条目丢弃，一条不剩时返回 "[]"。 */
    fun activityAllowlist(json: String): String {
        // Malformed JSON and a top-level value that is not an array both collapse to "[]" instead
        // of throwing.
        val arr = runCatching { Json.parseToJsonElement(json) as? JsonArray }.getOrNull() ?: return "[]"
        val kept = arr.mapNotNull { a ->
            val o = a as? JsonObject ?: return@mapNotNull null
            val name = (o["courseName"] as? JsonPrimitive)?.contentOrNull
            if (name.isNullOrBlank()) null else JsonObject(o.filterKeys { it in FIELDS })
        }
        return JsonArray(kept).toString()
    }
}
