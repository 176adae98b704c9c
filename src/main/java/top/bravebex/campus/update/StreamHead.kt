package top.bravebex.campus.update

/**
 * 对端响应头里跟"正文起点在整文件哪儿"有关的几个字段（纯 Kotlin，可单测）。
 */
data class StreamHead(
    val code: Int,
    val etag: String? = null,
    val lastModified: String? = null,
    /** Content-Range 解析出的正文起点 */
    val rangeStart: Long? = null,
    /** Content-Range 解析出的整文件大小 */
    val rangeTotal: Long? = null,
    /** Content-Length 原值；-1 未知 */
    val contentLength: Long = -1,
) {
    /** 服务器声明的整文件大小；-1 未知。 */
    val total: Long get() = rangeTotal?.takeIf { it > 0 } ?: if (code == 200 && contentLength >= 0) contentLength else -1

    /**
     * 正文起点：206 取 Content-Range 的起点（缺失为 -1），非 206 一律为 0。
     */
    val startsAt: Long get() = if (code == 206) rangeStart ?: -1 else 0L
}
