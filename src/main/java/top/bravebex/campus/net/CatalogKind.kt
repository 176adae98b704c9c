package top.bravebex.campus.net

import kotlinx.serialization.Serializable

/** 资料类型及其数量 */
@Serializable
data class CatalogKind(
    val key: String = "",
    val label: String = "",
    val count: Int = 0,
)
