/*
 * Serializable record for one step, linked to its task through task_id.
 */
package top.bravebex.campus.data.local

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input.
 */
@Serializable
data class StudyStep(
    val id: Int,
    val task_id: Int,
    val seq: Int,
    val text: String,
    val minutes: Int = 0,
    val kind: String? = null,
    val done_day: String? = null,
)
