package top.bravebex.campus.update

/** 下载进度：已收 / 总字节，[retry] 是第几次重试（0 = 首次）。 */
data class DownloadProgress(val received: Long, val total: Long, val retry: Int = 0) {
    val fraction: Float get() = if (total > 0) (received.toFloat() / total).coerceIn(0f, 1f) else 0f
}
