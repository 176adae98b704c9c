package top.bravebex.campus.data.local

import kotlinx.serialization.Serializable

/**
 * 一条自习安排：星期、类型、起止时间，地点可以为空。
 */
@Serializable
data class SelfStudy(
    val id: Int,
    val weekday: Int,
    val kind: String,
    val start: String,
    val end: String,
    val place: String? = null,
)
