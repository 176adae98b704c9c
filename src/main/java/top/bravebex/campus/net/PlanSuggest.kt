/*
 * Parsed plan items kept beside raw JSON elements; every field defaults to empty.
 */
package top.bravebex.campus.net

import kotlinx.serialization.json.JsonElement

data class PlanSuggest(
    val items: List<PlanItem> = emptyList(),
    val raw: List<JsonElement> = emptyList(),
    val source: String = "",
    val reason: String = "",
    val phase: String = "",
)
