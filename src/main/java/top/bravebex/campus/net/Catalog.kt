/*
 * Decodes a catalog payload, and each field falls back to its default when its key is absent.
 */
package top.bravebex.campus.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Catalog(
    val items: List<CatalogItem> = emptyList(),
    val courses: List<CatalogCourse> = emptyList(),
    val kinds: List<CatalogKind> = emptyList(),
    val total: Int = 0,
    @SerialName("generated_at") val generatedAt: String = "",
)
