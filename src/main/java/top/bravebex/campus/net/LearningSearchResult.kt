/*
 * Models a learning-search response and derives a source attribution line from the provider name.
 */
package top.bravebex.campus.net

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent JSON keys decode to empty, zero or false values.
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
) {
    /** 列表末尾的来源说明。 */
    val attribution: String
        get() = if (provider.isBlank()) "结果来自全网公开资源，内容以原站为准" else "结果由 $provider 检索，内容以原站为准"
}
