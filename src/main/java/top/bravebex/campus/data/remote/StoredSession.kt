package top.bravebex.campus.data.remote

import kotlinx.serialization.Serializable

/**
 * The signed-in session as [TokenStore] keeps it (encrypted).
 */
@Serializable
internal data class StoredSession(
    val token: String,
    val expiresAt: String,
    val name: String,
    val studentId: String,
    val canGrab: Boolean,
)
