/*
 * Holds one serializable grade record; every field is an optional string defaulting to null.
 */
package top.bravebex.campus.school

import kotlinx.serialization.Serializable

@Serializable
data class GradeEntry(
    val name: String? = null,
    val credits: String? = null,
    val point: String? = null,
    val score: String? = null,
)
