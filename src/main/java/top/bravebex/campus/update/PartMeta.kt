package top.bravebex.campus.update

import kotlinx.serialization.Serializable

@Serializable
data class PartMeta(
    /** 下载地址。 */
    val url: String = "",
    /** 上次响应的 ETag。 */
    val etag: String? = null,
    /** 上次响应的 Last-Modified。 */
    val lastModified: String? = null,
    /** 完整 APK 内容的 SHA-256。 */
    val sha256: String = "",
    /** 总大小。 */
    val total: Long = 0,
    /** 已接收字节数。 */
    val received: Long = 0,
    /** 更新时间。 */
    val updatedAt: Long = 0,
) {
    /** If-Range 候选：非空白 ETag 优先，其次非空白 Last-Modified；都无 → null。 */
    val validator: String?
        get() {
            // A blank ETag counts as absent, so an empty string is never sent as If-Range; ETag
            // wins over Last-Modified when both exist.
            val e = etag?.takeIf { it.isNotBlank() }
            if (e != null) return e
            return lastModified?.takeIf { it.isNotBlank() }
        }
}
