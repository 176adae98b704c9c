/*
 * Implements RangedFetcher by passing every argument to a Transport, by default Net.dial.
 */
package top.bravebex.campus.update

import java.io.IOException
import top.bravebex.campus.net.Net
import top.bravebex.campus.net.Transport

/** 真 Ranged 拉取——交给 [Transport.streamRanged]。 */
class RealRangedFetcher(
    private val transport: Transport = Net.dial,
) : RangedFetcher {
    /**
     * Under the RangedFetcher contract, decide returning null means the body is not read.
     */
    @Throws(IOException::class)
    override fun fetch(url: String, offset: Long, ifRange: String?, decide: (StreamHead) -> ((ByteArray, Int) -> Unit)?): StreamHead =
        transport.streamRanged(url, offset, ifRange, decide)
}
