package top.bravebex.campus.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 当前账号。guest = 随机生成的临时账号（不算学号）。 */
@Serializable
data class ApiUser(
    val id: Int = 0,
    val name: String = "",
    @SerialName("student_id") val studentId: String = "",
    @SerialName("can_grab") val canGrab: Boolean = false,
    val guest: Boolean = false,
)
