package top.bravebex.campus.update

import java.io.IOException

/**
 * 下载到的大小与预期不符。
 */
class SizeMismatch(
    val actual: Long,
    val expected: Long,
) : IOException(
    "下载大小不对：拿到 ${UpdateLogic.humanSize(actual)}，应为 ${UpdateLogic.humanSize(expected)}",
)
