/*
 * Pairs PlanCounts with a phase label; absent fields decode as all-zero counts and an empty phase.
 */
package top.bravebex.campus.net

import kotlinx.serialization.Serializable

@Serializable
data class PlanCountsEnvelope(
    val counts: PlanCounts = PlanCounts(),
    val phase: String = "",
)
