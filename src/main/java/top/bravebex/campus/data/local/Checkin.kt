/*
 * Serializable check-in record: a day string, plus an optional note and an optional updated_at
 * string, both defaulting to null.
 */
package top.bravebex.campus.data.local

import kotlinx.serialization.Serializable

@Serializable
data class Checkin(
    val day: String,
    val note: String? = null,
    val updated_at: String? = null,
)
