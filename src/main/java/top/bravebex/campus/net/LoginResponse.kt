/*
 * Decodes a login reply: token and user are required, while expiry and recovery default to empty
 * strings when absent.
 */
package top.bravebex.campus.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val token: String,
    @SerialName("expires_at") val expiresAt: String = "",
    val user: ApiUser,
    val recovery: String = "",
)
