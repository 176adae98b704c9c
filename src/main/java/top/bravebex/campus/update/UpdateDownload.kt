/*
 * Holds the checkpoint and stall constants and builds a StreamHead from a status code and a header
 * lookup.
 */
package top.bravebex.campus.update

/** 检查点（1 MiB） */
const val CHECKPOINT_BYTES = 1L shl 20

/** 停滞超时（ms） */
const val STALL_LIMIT_MS = 20_000L

/**
 * 从一条响应的头里读出 [StreamHead]（可单测）。
 *
 * [header] 取头的函数，按头名返回其值，没有则为 null。
 */
fun streamHeadOf(code: Int, header: (String) -> String?): StreamHead {
    // When parsing yields null, both range fields stay null.
    val cr = UpdateResume.parseContentRange(header("Content-Range"))
    // A Content-Length that is absent or not a number becomes -1, meaning unknown.
    return StreamHead(
        code = code,
        etag = header("ETag"),
        lastModified = header("Last-Modified"),
        rangeStart = cr?.first,
        rangeTotal = cr?.second,
        contentLength = header("Content-Length")?.trim()?.toLongOrNull() ?: -1,
    )
}
