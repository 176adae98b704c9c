/*
 * Serializable record holding raw JSON items and three strings; every field has a default, so any
 * field may be missing when decoding.
 */
package top.bravebex.campus.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class PlanSuggestEnvelope(
  val items: List<JsonElement> = emptyList(),
  val source: String = "",
  val reason: String = "",
  val phase: String = "",
)
