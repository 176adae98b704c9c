package top.bravebex.campus.update

import java.io.IOException

/** 整包流式拉取 APK：[sink] 收到 (chunk, len, read)，返回总字节。 */
fun interface ApkFetcher {
    @Throws(IOException::class)
    fun fetch(url: String, sink: (ByteArray, Int, Long) -> Unit): Long
}
