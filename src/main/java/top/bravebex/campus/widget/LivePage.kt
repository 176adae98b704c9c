package top.bravebex.campus.widget

/** 一页条目 + 是否还有更多 + 可选提示。 */
data class LivePage(val items: List<ArtItem>, val hasMore: Boolean, val hint: String? = null)
