/*
 * Serializable subject name with a level, defaulting to 3 when omitted.
 */
package top.bravebex.campus.net

import kotlinx.serialization.Serializable

@Serializable
data class PlanSubject(
    val name: String,
    val level: Int = 3,
)
