package top.bravebex.campus.data.remote

import kotlinx.serialization.Serializable

/**
 * Private at top level, so only code in this file can construct or serialize it.
 */
@Serializable
private data class StoredSession(
    val token: String,
    val expiresAt: String,
    val name: String,
    val studentId: String,
    val canGrab: Boolean,
)
