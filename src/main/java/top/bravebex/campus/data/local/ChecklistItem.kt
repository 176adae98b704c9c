/*
 * Serializable checklist entry with an id, its item text, and a sort value that defaults to 0.
 */
package top.bravebex.campus.data.local

import kotlinx.serialization.Serializable

@Serializable
data class ChecklistItem(
    val id: Int,
    val item: String,
    val sort: Int = 0,
)
