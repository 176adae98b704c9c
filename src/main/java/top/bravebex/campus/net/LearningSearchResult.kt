package top.bravebex.campus.net

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing JSON keys decode as empty, zero or false.
 */
@Serializable
data class LearningSearchResult(
    val query: String = "",
    val items: List<LearningSearchItem> = emptyList(),
    val elapsed_ms: Int = 0,
    val cached: Boolean = false,
    val partial: Boolean = false,
    val provider: String = "",
    val notice: String = "",
)
