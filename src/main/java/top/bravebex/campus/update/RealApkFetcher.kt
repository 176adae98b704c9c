/*
 * Downloads a whole APK by delegating to a Transport, by default Net.dial.
 */
package top.bravebex.campus.update

import java.io.IOException
import top.bravebex.campus.net.Net
import top.bravebex.campus.net.Transport

/** 通过 [Transport.stream] 整体拉取 APK。 */
class RealApkFetcher(
    private val transport: Transport = Net.dial,
) : ApkFetcher {
    /**
     * The result and every sink call come straight from transport.stream.
     */
    @Throws(IOException::class)
    override fun fetch(url: String, sink: (ByteArray, Int, Long) -> Unit): Long =
        transport.stream(url, sink)
}
