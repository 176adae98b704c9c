/*
 * Describes one course entry, with absent keys decoding to zero or empty values.
 */
package top.bravebex.campus.net

import kotlinx.serialization.Serializable

@Serializable
data class CatalogCourse(
    val name: String = "",
    val count: Int = 0,
    val learners: Int = 0,
    val teacher: String = "",
    val credits: Double = 0.0,
)
