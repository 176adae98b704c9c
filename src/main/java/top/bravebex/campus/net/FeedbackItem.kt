package top.bravebex.campus.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 我提交过的一条反馈及其处理状态。 */
@Serializable
data class FeedbackItem(
    val id: Int = 0,
    val text: String = "",
    val contact: String = "",
    val status: String = "",
    val reply: String = "",
    @SerialName("created_at") val createdAt: String = "",
)
