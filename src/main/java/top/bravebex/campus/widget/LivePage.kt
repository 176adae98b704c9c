package top.bravebex.campus.widget

/** 一页条目 + 是否还有更多 + 可选提示。 */
data class LivePage(val items: List<ArtItem>, val hasMore: Boolean, val hint: String? = null) {
    companion object {
        /** 图库的一页：[ArtRepo.searchLive] 按图库的参数名调用。 */
        fun fetch(q: String, orient: String, animOnly: Boolean, sortParam: String = "time", page: Int = 1, pageSize: Int = 100): LivePage =
            ArtRepo.searchLive(q, page, orient, pageSize, animOnly, sortParam)
    }
}
