package top.bravebex.campus.net

import kotlinx.serialization.Serializable

/**
 * 计划项。
 */
@Serializable
data class PlanItem(
    val title: String = "",
    val track: String = "自学",
    val why: String = "",
    val priority: Int = 2,
    val cadence: String = "weekly",
    val weekday: Int? = null,
    val steps: List<String> = emptyList(),
    val deliverable: String = "",
    val key: String = "",
    val resources: List<PlanRes> = emptyList()
)
