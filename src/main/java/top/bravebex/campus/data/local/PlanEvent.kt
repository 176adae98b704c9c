/*
 * Holds one serializable planner entry for a day, with optional end time and note.
 */
package top.bravebex.campus.data.local

import kotlinx.serialization.Serializable

/**
 * created_at defaults to the current clock millis whenever an instance is built without one.
 */
@Serializable
data class PlanEvent(
    val id: Int = 0,
    val day: String,
    val start: String,
    val end: String = "",
    val title: String,
    val note: String? = null,
    val done: Int = 0,
    val created_at: Long = System.currentTimeMillis()
)
