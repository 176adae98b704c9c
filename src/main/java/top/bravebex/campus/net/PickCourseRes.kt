package top.bravebex.campus.net

import kotlinx.serialization.Serializable

/** 课程选择器的结果 */
@Serializable
data class PickCourseRes(
    val ok: Boolean = false,
    val created: Boolean = false,
    val name: String = ""
)
