package top.bravebex.campus.update

import java.io.IOException

/**
 * 下载停滞（无字节）超限。
 */
class StallTimeoutException(
    val idleMs: Long,
    val limitMs: Long,
) : IOException("下载卡住了：${limitMs / 1000} 秒没有收到新数据")
