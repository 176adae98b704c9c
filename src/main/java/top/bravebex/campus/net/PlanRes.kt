package top.bravebex.campus.net

import kotlinx.serialization.Serializable

/**
 * 学习推荐资源
 *
 * { "kind": "video", "title": "推荐资源标题", "url": "https://...", "why": "为什么适合我", "source": "来源", "embed": 1, "http": 200 }
 */
@Serializable
data class PlanRes(
    val kind: String = "",
    val title: String = "",
    val url: String = "",
    val why: String = "",
    val source: String = "",
    val http: Int? = null,
    val embed: Int = 0,
)
