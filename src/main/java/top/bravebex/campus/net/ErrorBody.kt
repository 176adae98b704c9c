/*
 * Serializable error body; detail defaults to null when the field is missing.
 */
package top.bravebex.campus.net

import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorBody(val detail: String? = null)
