/*
 * Sends the app's HTTP requests over one of two routes per host and returns either a whole reply
 * or a streamed body. exchange picks the route: a host remembered as needing no SNI goes straight
 * to raw. Other hosts try HttpURLConnection first; on an SSLException for an https host not yet
 * known to work with SNI, the request is retried once over RawTls and the choice is stored in
 * routes. Both routes return an Exchange whose close releases the connection, so every caller
 * wraps it in use.
 */
package top.bravebex.campus.net

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.TreeMap
import javax.net.ssl.SSLException
import top.bravebex.campus.update.StreamHead
import top.bravebex.campus.update.streamHeadOf

/**
 * 全 App 共用的传输层：平时走 [HttpURLConnection]；某个 https 主机带 SNI 握手失败时改走不带 SNI 的
 * [RawTls]（自己写 HTTP/1.1），每个主机走哪条记在 [routes]。响应 gzip 时用 [gunzip] 解开。
 */
class DialTransport(private val routes: RouteStore = MemoryRouteStore()) : Transport {

    /** 最近一次请求走的链路，诊断面板显示。 */
    @Volatile
    var mode: String = "直连"
        /**
         * This is the route of whichever request last finished connecting; with several requests
         * at once it shows the latest.
         */
        private set

    override fun call(method: String, url: String, headers: Map<String, String>, body: String?): HttpReply =
        callFor(method, url, headers, body, READ_MS)

    override fun callFor(method: String, url: String, headers: Map<String, String>, body: String?, readMs: Int): HttpReply {
        // Adds gzip only when the caller set no Accept-Encoding of any letter case, so a caller
        // asking for identity gets raw bytes.
        val h = if (headers.keys.any { it.equals("Accept-Encoding", true) }) headers else headers + ("Accept-Encoding" to "gzip")
        return exchange(method, url, h, body, readMs).use { ex ->
            val bytes = if (method == "HEAD") ByteArray(0) else ex.body.readBytes()
            // A HEAD reply or an empty body is never passed to gunzip.
            val plain = if (bytes.isNotEmpty() && isGzip(ex.header("Content-Encoding"))) gunzip(bytes) else bytes
            // The body is decoded as UTF-8 whatever charset the response declares.
            HttpReply(ex.code, String(plain, Charsets.UTF_8), ex.headers)
        }
    }

    /**
     * Asks for identity encoding so the bytes and the returned count are the raw payload. A
     * non-2xx status throws before any byte reaches sink.
     */
    @Throws(IOException::class)
    override fun stream(url: String, sink: (chunk: ByteArray, len: Int, read: Long) -> Unit): Long =
        exchange("GET", url, mapOf("Accept-Encoding" to "identity"), null, STREAM_READ_MS).use { ex ->
            if (ex.code !in 200..299) throw IOException("HTTP ${ex.code}")
            pump(ex.body, sink)
        }

    /**
     * decide sees the status and headers first and returns a sink, or null to skip the body. The
     * head is returned either way, and use closes the connection.
     */
    @Throws(IOException::class)
    override fun streamRanged(
        url: String,
        offset: Long,
        ifRange: String?,
        decide: (StreamHead) -> ((chunk: ByteArray, len: Int) -> Unit)?,
    ): StreamHead {
        val h = linkedMapOf("Accept-Encoding" to "identity")
        // Offset 0 sends no Range header, so the full resource is requested. If-Range is added
        // only with a Range.
        if (offset > 0) {
            h["Range"] = "bytes=$offset-"
            ifRange?.let { h["If-Range"] = it }
        }
        return exchange("GET", url, h, null, STREAM_READ_MS).use { ex ->
            val head = streamHeadOf(ex.code) { ex.header(it) }
            // The running byte total from pump is dropped because this sink takes only the buffer
            // and length.
            decide(head)?.let { sink -> pump(ex.body) { b, n, _ -> sink(b, n) } }
            head
        }
    }

    /** 一次往返：状态码、响应头和尚未读的 body。 */
    private class Exchange(val code: Int, val headers: Map<String, String>, val body: InputStream, private val onClose: () -> Unit) : Closeable {
        /**
         * Lookups ignore letter case because both routes collect headers into a TreeMap with
         * CASE_INSENSITIVE_ORDER.
         */
        fun header(name: String): String? = headers[name]
        override fun close() = onClose()
    }

    /**
     * routes.get gives true for a host that needs no SNI, false for a host known to work with SNI,
     * and null for an unknown host.
     */
    private fun exchange(method: String, url: String, headers: Map<String, String>, body: String?, readMs: Int): Exchange {
        val u = URL(url)
        val tls = u.protocol == "https"
        if (tls && routes.get(u.host) == true) return raw(method, u, headers, body, readMs)
        return try {
            // The first direct success on an unknown https host records false, which turns off the
            // fallback for that host from then on.
            direct(method, u, headers, body, readMs).also { if (tls && routes.get(u.host) == null) routes.put(u.host, false) }
        } catch (e: SSLException) {
            // 已知带 SNI 能通的主机不换路，照常报错
            if (!tls || routes.get(u.host) == false) throw e
            // If raw also fails, its exception propagates and nothing is recorded. On success,
            // true sends later calls straight to raw.
            raw(method, u, headers, body, readMs).also { routes.put(u.host, true) }
        }
    }

    private fun direct(method: String, u: URL, headers: Map<String, String>, body: String?, readMs: Int): Exchange {
        val c = u.openConnection() as HttpURLConnection
        c.connectTimeout = CONNECT_MS
        c.readTimeout = readMs
        c.requestMethod = method
        c.instanceFollowRedirects = true
        headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
        try {
            if (body != null) {
                val bytes = body.toByteArray(Charsets.UTF_8)
                // The JSON Content-Type is added only when the caller did not set one.
                if (c.getRequestProperty("Content-Type") == null) c.setRequestProperty("Content-Type", JSON)
                c.doOutput = true
                // Fixed-length streaming sends an exact Content-Length for the UTF-8 byte count
                // instead of buffering or chunking the body.
                c.setFixedLengthStreamingMode(bytes.size)
                c.outputStream.use { it.write(bytes) }
            }
            // Reading responseCode sends the request and waits for the status line.
            val code = c.responseCode
            val hs = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
            // The entry with a null key (the status line) is skipped, and repeated headers are
            // joined with ", ".
            c.headerFields.forEach { (k, v) -> if (k != null) hs[k] = v.joinToString(", ") }
            // Codes of 400 and up read errorStream; other codes read inputStream. A null stream or
            // a failure becomes an empty stream, so callers always get a readable body.
            val input = (if (code >= 400) c.errorStream else runCatching { c.inputStream }.getOrNull()) ?: InputStream.nullInputStream()
            mode = "直连"
            // Closing the Exchange closes the stream and then disconnects.
            return Exchange(code, hs, input) { runCatching { input.close() }; c.disconnect() }
        } catch (e: Exception) {
            // No Exchange exists yet to do the cleanup, so the connection is released here before
            // rethrowing.
            c.disconnect()
            throw e
        }
    }

    /** 不带 SNI 的 TLS 上自己写 HTTP/1.1 请求、读响应。 */
    private fun raw(method: String, u: URL, headers: Map<String, String>, body: String?, readMs: Int): Exchange {
        // Port 443 is used when the URL gives none.
        val port = if (u.port > 0) u.port else 443
        val s = RawTls.connectNoSni(u.host, port, CONNECT_MS)
        try {
            // soTimeout applies the read timeout to every blocking read on the socket.
            s.soTimeout = readMs
            val bytes = body?.toByteArray(Charsets.UTF_8)
            // u.file holds the path and query, and an empty value becomes "/".
            val req = StringBuilder("$method ${u.file.ifEmpty { "/" }} HTTP/1.1\r\n")
            // The port goes into Host only when the URL states one. Connection: close makes the
            // server end the stream after one reply, which lets an unframed body be read to EOF.
            req.append("Host: ${u.host}${if (u.port > 0) ":${u.port}" else ""}\r\nConnection: close\r\n")
            headers.forEach { (k, v) -> req.append("$k: $v\r\n") }
            if (bytes != null) {
                if (headers.keys.none { it.equals("Content-Type", true) }) req.append("Content-Type: $JSON\r\n")
                // Content-Length is the UTF-8 byte count, not the string length.
                req.append("Content-Length: ${bytes.size}\r\n")
            }
            req.append("\r\n")
            val out = s.outputStream
            out.write(req.toString().toByteArray(Charsets.UTF_8))
            bytes?.let(out::write)
            out.flush()
            val input = BufferedInputStream(s.inputStream)
            val status = readLine(input) ?: throw IOException("连接被关闭")
            // Takes the second space-separated token, so "HTTP/1.1 200 OK" gives 200.
            val code = status.split(' ').getOrNull(1)?.toIntOrNull() ?: throw IOException("响应行无法解析：$status")
            val hs = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
            while (true) {
                val line = readLine(input) ?: break
                if (line.isEmpty()) break
                val i = line.indexOf(':')
                // Repeated headers are merged with ", ". A line with no colon, or with a colon at
                // index 0, is ignored.
                if (i > 0) hs.merge(line.substring(0, i).trim(), line.substring(i + 1).trim()) { a, b -> "$a, $b" }
            }
            val len = hs["Content-Length"]?.trim()?.toLongOrNull()
            // HEAD, 204 and 304 have no body. Chunked framing wins over Content-Length; then the
            // length bounds the body; otherwise it is read until the server closes.
            val bodyIn = when {
                method == "HEAD" || code == 204 || code == 304 -> InputStream.nullInputStream()
                hs["Transfer-Encoding"]?.contains("chunked", true) == true -> Chunked(input)
                len != null -> Bounded(input, len)
                else -> input
            }
            mode = "无 SNI"
            // Closing the Exchange only closes the socket, which also ends any wrapping stream.
            return Exchange(code, hs, bodyIn) { runCatching { s.close() } }
        } catch (e: Exception) {
            runCatching { s.close() }
            throw e
        }
    }

    /**
     * Stops after left bytes even if the socket holds more. With Content-Length 10 and a 64 KiB
     * buffer, at most 10 bytes come back, then -1.
     */
    private class Bounded(private val src: InputStream, private var left: Long) : InputStream() {
        override fun read(): Int = if (left <= 0) -1 else src.read().also { if (it >= 0) left-- }
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (left <= 0) return -1
            val n = src.read(b, off, minOf(len.toLong(), left).toInt())
            if (n > 0) left -= n
            return n
        }
    }

    /** chunked 编码的 body。 */
    private class Chunked(private val src: InputStream) : InputStream() {
        /**
         * left is the number of bytes still unread in the current chunk; done becomes true after
         * the zero-size chunk.
         */
        private var left = 0L
        private var done = false
        /**
         * Reads a new size line only after the current chunk is used up. The size is hex and any
         * extension after ';' is dropped, so "1a;x=y" gives 26. Size 0 ends the body without
         * reading trailers.
         */
        private fun next(): Boolean {
            if (done) return false
            if (left == 0L) {
                val size = readLine(src)?.substringBefore(';')?.trim()?.toLongOrNull(16) ?: throw IOException("chunk 长度无法解析")
                if (size == 0L) { done = true; return false }
                left = size
            }
            return true
        }
        override fun read(): Int {
            val b = ByteArray(1)
            // Masks the byte so the single-byte read returns 0..255, keeping -1 for end of stream.
            return if (read(b, 0, 1) <= 0) -1 else b[0].toInt() and 0xff
        }
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (!next()) return -1
            // Never reads past the current chunk, so the next size line stays in the source
            // stream.
            val n = src.read(b, off, minOf(len.toLong(), left).toInt())
            if (n < 0) throw IOException("chunk 未读完连接就断了")
            left -= n
            // Once a chunk is fully read, the CRLF after its data is consumed so the next read
            // starts at a size line.
            if (left == 0L) readLine(src) // 块尾的 CRLF
            return n
        }
    }

    companion object {
        const val CONNECT_MS = 10_000
        const val READ_MS = 15_000
        const val STREAM_READ_MS = 30_000
        private const val JSON = "application/json; charset=utf-8"

        /**
         * The 64 KiB buffer is reused for every read, so sink must copy what it keeps before
         * returning. The third argument is the running total, and zero-length reads are skipped.
         */
        private fun pump(input: InputStream, sink: (ByteArray, Int, Long) -> Unit): Long {
            val buf = ByteArray(64 * 1024)
            var read = 0L
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                if (n == 0) continue
                read += n
                sink(buf, n, read)
            }
            return read
        }

        /** 读一行（到 LF，去掉 CR）；流已结束返回 null。 */
        private fun readLine(input: InputStream): String? {
            val out = ByteArrayOutputStream()
            while (true) {
                val b = input.read()
                // At end of stream a partial line is still returned; null comes only when no byte
                // was read.
                if (b < 0) return if (out.size() == 0) null else out.toString(Charsets.ISO_8859_1.name())
                if (b == '\n'.code) break
                if (b != '\r'.code) out.write(b)
            }
            // ISO-8859-1 maps each byte to one char, so header bytes pass through unchanged.
            return out.toString(Charsets.ISO_8859_1.name())
        }
    }
}
