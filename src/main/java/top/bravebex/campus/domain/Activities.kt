/*
 * Parses raw JSON text and finds a list of activity entries. activitiesFrom returns null for
 * malformed JSON or when nothing matches; otherwise it returns the root array or the first array
 * found by a depth-first search for an "activities" key.
 */
package top.bravebex.campus.domain

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * 从教务课表 print-data JSON 里取出活动列表：整体就是数组时取它本身，否则取第一个名为
 * `activities` 的数组（逐层往下找）。读不出时为 null。
 */
fun activitiesFrom(raw: String): JsonArray? {
    val root = runCatching { Json.parseToJsonElement(raw) }.getOrNull() ?: return null
    return root as? JsonArray ?: findActivities(root)
}

/**
 * The search is depth-first in map order. An object's own "activities" array wins over nested
 * ones; if that key holds a non-array, the search goes on into all values, including that one.
 */
private fun findActivities(e: JsonElement): JsonArray? = when (e) {
    is JsonObject -> (e["activities"] as? JsonArray) ?: e.values.firstNotNullOfOrNull(::findActivities)
    is JsonArray -> e.firstNotNullOfOrNull(::findActivities)
    else -> null
}
