package top.bravebex.campus.net

import kotlinx.serialization.Serializable

/**
 * Response wrapper carrying the authenticated [ApiUser] under `user`.
 */
@Serializable
data class MeResponse(
    val user: ApiUser,
)
