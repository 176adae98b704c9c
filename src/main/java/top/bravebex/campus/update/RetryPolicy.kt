package top.bravebex.campus.update

/**
 * 下载重试节奏（纯 Kotlin，可单测）。
 *
 * 退避固定 2s / 5s / 15s。
 */
object RetryPolicy {
    /** 第 1、2、3 次重试之前分别等这么久 */
    val BACKOFF_MS = longArrayOf(2000L, 5000L, 15000L)

    /** 最大重试次数 */
    val MAX_RETRIES get() = BACKOFF_MS.size

    /** 包括首次的总尝试数 */
    val MAX_ATTEMPTS get() = BACKOFF_MS.size + 1

    /** 第 [retry] 次重试（1 起）前要等的毫秒数 */
    fun delayMs(retry: Int): Long {
        // Out-of-range retries clamp: retry 0 waits 2000 ms, retry 5 waits 15000 ms.
        val i = (retry - 1).coerceIn(0, BACKOFF_MS.lastIndex)
        return BACKOFF_MS[i]
    }

    /** 第 [retry] 次重试（1 起）是否还该安排 */
    fun shouldRetry(retry: Int): Boolean = retry <= MAX_RETRIES
}
