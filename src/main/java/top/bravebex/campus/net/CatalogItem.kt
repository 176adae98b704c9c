package top.bravebex.campus.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 单条资料 */
@Serializable
data class CatalogItem(
    val url: String = "",
    val title: String = "",
    val kind: String = "",
    @SerialName("kind_label") val kindLabel: String = "",
    val source: String = "",
    val course: String = "",
    val note: String = "",
)
