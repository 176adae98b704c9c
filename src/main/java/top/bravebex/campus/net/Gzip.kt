/*
 * Recognises gzip from a Content-Encoding value and inflates gzip bytes, throwing rather than
 * buffering more than MAX_UNZIPPED inflated bytes.
 */
package top.bravebex.campus.net

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream

/** 解压后允许的上限 —— 防 gzip bomb。 */
const val MAX_UNZIPPED = 8 * 1024 * 1024

fun isGzip(encoding: String?): Boolean =
    encoding?.contains("gzip", ignoreCase = true) == true

/**
 * 把 gzip 数据解压成原始字节。
 *
 * 调用方应该先用 [isGzip] 判定 `Content-Encoding`，再决定要不要走这里。这里不做自动判定。
 */
fun gunzip(b: ByteArray): ByteArray {
    // Starting capacity is four times the input, capped at 1 MiB; a 100 KiB body starts at 400
    // KiB.
    val out = ByteArrayOutputStream((b.size * 4).coerceAtMost(1024 * 1024))
    GZIPInputStream(ByteArrayInputStream(b)).use { gis ->
        val buf = ByteArray(16 * 1024)
        var total = 0
        while (true) {
            val n = gis.read(buf)
            if (n <= 0) break
            total += n
            // Runs before the write, so the chunk crossing 8 MiB is never copied into out.
            if (total > MAX_UNZIPPED) error("响应解压后超过 8MB，已拒绝")
            out.write(buf, 0, n)
        }
    }
    return out.toByteArray()
}
