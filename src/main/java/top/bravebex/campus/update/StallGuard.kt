/*
 * Measures idle time since the last byte with the injected clock, and check throws once that time
 * reaches the limit.
 */
package top.bravebex.campus.update

/**
 * 无字节超时判定。
 *
 * 每次读到字节就调 [noteByte]；时钟注入，测停滞分支不用真 sleep。
 */
class StallGuard(
    private val limitMs: Long,
    private val clock: () -> Long,
) {
    /**
     * Set at construction, so the first check measures idle time from when the guard was created.
     */
    private var lastByteAt = clock()

    val idleMs: Long get() = clock() - lastByteAt

    fun noteByte() {
        lastByteAt = clock()
    }

    /** 距上次收到字节达到 limitMs 就抛 */
    @Throws(StallTimeoutException::class)
    fun check() {
        if (idleMs >= limitMs) throw StallTimeoutException(idleMs, limitMs)
    }
}
