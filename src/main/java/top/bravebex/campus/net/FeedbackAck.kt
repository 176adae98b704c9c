/*
 * Serializable record of a boolean flag and a note; fields missing from decoded input take their
 * defaults.
 */
package top.bravebex.campus.net

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackAck(
    val ok: Boolean = false,
    val note: String = "",
)
