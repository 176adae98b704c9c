package top.bravebex.campus.net

import java.io.IOException
import top.bravebex.campus.update.StreamHead

/**
 * Only call must be implemented; callFor falls back to call and ignores readMs, while stream and
 * streamRanged throw unless overridden.
 */
interface Transport {
    fun call(method: String, url: String, headers: Map<String, String>, body: String?): HttpReply

    /**
     * 同 [call]，但允许单次调用指定读超时（毫秒）。默认回退普通 [call]（测试用的伪 Transport 不必覆盖）。
     */
    fun callFor(method: String, url: String, headers: Map<String, String>, body: String?, readMs: Int): HttpReply =
        call(method, url, headers, body)

    /**
     * 流式下载：把响应体按块交给 [sink]，**不整段拼成 ByteArray**。
     * [sink] 收到 (chunk, len, read)：chunk 只有前 len 字节有效，read 是到这一块为止已收的字节数。
     * 返回总写入字节。默认实现不支持，直接抛 [UnsupportedOperationException]。
     */
    @Throws(IOException::class)
    fun stream(url: String, sink: (chunk: ByteArray, len: Int, read: Long) -> Unit): Long {
        // 不支持二进制下载的传输层走到这里
        throw UnsupportedOperationException("这条传输层不支持二进制下载")
    }

    /**
     * 流式 + 断点续传：从 [offset] 起续传的 GET。
     * [ifRange] 非空 → 带 `If-Range` 校验头。
     * 两段式 [decide]：先把 [StreamHead] 交给 [decide]，由它返回接收数据块 (chunk, len) 的 sink；返回 null 则不读 body。
     * 默认实现不支持，直接抛 [UnsupportedOperationException]。
     */
    @Throws(IOException::class)
    fun streamRanged(
        url: String,
        offset: Long,
        ifRange: String?,
        decide: (StreamHead) -> ((chunk: ByteArray, len: Int) -> Unit)?,
    ): StreamHead {
        // The default throws before calling decide, so no StreamHead is produced and no sink is
        // requested; callers must handle UnsupportedOperationException.
        throw UnsupportedOperationException("这条传输层不支持断点续传")
    }
}
