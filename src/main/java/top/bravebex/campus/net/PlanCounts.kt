/*
 * Serializable tallies of tasks, steps and resources; any count missing from decoded input becomes
 * zero.
 */
package top.bravebex.campus.net

import kotlinx.serialization.Serializable

@Serializable
data class PlanCounts(
    val tasks: Int = 0,
    val steps: Int = 0,
    val resources: Int = 0,
)
