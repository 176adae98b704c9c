package top.bravebex.campus.update

import java.io.IOException

/** 带偏移量与 If-Range 的分块流式拉取。 */
fun interface RangedFetcher {
    /** [decide] 收到响应头后返回写入 body 的函数，返回 null 则不读 body。 */
    @Throws(IOException::class)
    fun fetch(url: String, offset: Long, ifRange: String?, decide: (StreamHead) -> ((ByteArray, Int) -> Unit)?): StreamHead
}
