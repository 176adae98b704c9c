package top.bravebex.campus.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** 课表同步响应：各条结果见 [noCreds]/[results]。 */
@Serializable
data class TimetableSyncRes(
    val ok: Boolean = false,
    val changed: Int = 0,
    @SerialName("no_creds") val noCreds: List<Int> = emptyList(),
    val results: List<JsonElement> = emptyList(),
)
