/*
 * Describes the wire types of the plan response: courses, each with its slots, plus tasks and a
 * version string. Every field except the course name and the slot's day and nodes has a default,
 * so a missing key decodes to an empty or null value. PlanApplier turns these objects into local
 * rows.
 */
package top.bravebex.campus.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 云端计划：课（连同上课安排）和学习任务；updatedAt 随云端每次改动而变。 */
@Serializable
data class CloudPlan(
    val courses: List<PlanCourse> = emptyList(),
    val tasks: List<PlanItem> = emptyList(),
    @SerialName("updated_at") val updatedAt: String = "",
)

/**
 * name has no default, so decoding fails when a course lacks it.
 */
@Serializable
data class PlanCourse(
    val name: String,
    val teacher: String? = null,
    val credits: Double = 0.0,
    val category: String? = null,
    val slots: List<PlanSlot> = emptyList(),
)

/**
 * The snake_case property names match the JSON keys directly, so no SerialName is needed; day,
 * start_node and end_node are required.
 */
@Serializable
data class PlanSlot(
    val day: Int,
    val start_node: Int,
    val end_node: Int,
    val weeks: List<Int> = emptyList(),
    val room: String? = null,
    val start_time: String? = null,
    val end_time: String? = null,
)
