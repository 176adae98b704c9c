/*
 * Probes a server base URL layer by layer and returns one CheckStep per layer in a fixed order:
 * name lookup, TCP (plus a TLS handshake for https), the unauthenticated health endpoint, then the
 * authenticated profile endpoint. Each probe runs inside step, so a failure becomes that step's
 * detail and the later steps still run. The handshake function is passed in, so callers can supply
 * realHandshake or a substitute. format turns the resulting list into text for copying or saving.
 */
package top.bravebex.campus.net

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/** 网络自检：域名解析 → TCP → 免登录接口 → 带令牌接口，每层一个结论。令牌不出现在结果里。 */
object SelfCheck {
    /** TLS 握手方式：带 SNI / 不带 SNI。 */
    enum class Variant { SNI, NO_SNI }

    /** 真握手一次，返回协议与套件。 */
    val realHandshake: (Variant, String) -> String = { v, host ->
        val s = when (v) {
            // The same 6 s limit bounds both the connect and the handshake reads through
            // soTimeout.
            Variant.SNI -> (SSLSocketFactory.getDefault().createSocket() as SSLSocket).apply {
                connect(InetSocketAddress(host, 443), TIMEOUT_MS)
                soTimeout = TIMEOUT_MS
                startHandshake()
            }
            Variant.NO_SNI -> RawTls.connectNoSni(host, 443, TIMEOUT_MS)
        }
        s.use { "${it.session.protocol} ${it.session.cipherSuite}" }
    }

    /** 阻塞，在 IO 线程调用。 */
    fun run(base: String, transport: Transport, token: String?, handshake: (Variant, String) -> String): List<CheckStep> {
        val u = URL(base)
        val port = if (u.port > 0) u.port else u.defaultPort
        val out = ArrayList<CheckStep>()
        out += step("域名解析") { InetAddress.getAllByName(u.host).joinToString { it.hostAddress ?: "?" } }
        out += step("TCP $port") {
            val t0 = System.nanoTime()
            Socket().use { it.connect(InetSocketAddress(u.host, port), TIMEOUT_MS) }
            // Only the plain TCP connect is timed; the TLS handshake below is not included in the
            // milliseconds.
            val ms = (System.nanoTime() - t0) / 1_000_000
            if (u.protocol != "https") "${ms} ms" else {
                // If the SNI handshake throws, the no-SNI handshake is tried. If that also throws,
                // getOrThrow rethrows its exception, and step records the whole TCP step as
                // failed.
                val tls = runCatching { "SNI ${handshake(Variant.SNI, u.host)}" }
                    .recoverCatching { "无 SNI ${handshake(Variant.NO_SNI, u.host)}" }.getOrThrow()
                "${ms} ms · $tls"
            }
        }
        out += step("免登录接口") { reply(transport.call("GET", "$base/api/health", mapOf("Accept" to "application/json"), null)) }
        // With no token the step is recorded as failed with a skip note, and no request is sent.
        out += if (token == null) CheckStep("带令牌接口", false, "未登录，跳过") else step("带令牌接口") {
            val r = transport.call("GET", "$base/api/me", mapOf("Accept" to "application/json", "Authorization" to "Bearer $token"), null)
            // A 401 gets its own re-login message; any other non-2xx code is reported by reply.
            if (r.code == 401) error("令牌已失效，请重新登录") else reply(r)
        }
        return out
    }

    /** 复制和落盘用的文本。 */
    fun format(base: String, version: String, steps: List<CheckStep>): String = buildString {
        // The timestamp is cut to whole seconds. trimEnd later removes the final newline.
        append("网络自检 · ").append(LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS)).append('\n')
        append("地址 ").append(base).append(" · 版本 ").append(version).append('\n')
        steps.forEach { append(if (it.ok) "✅ " else "❌ ").append(it.name).append("：").append(it.detail).append('\n') }
    }.trimEnd()

    /**
     * A non-2xx code throws through error(), which step turns into a failed CheckStep carrying
     * "HTTP <code>".
     */
    private fun reply(r: HttpReply): String = if (r.code in 200..299) "HTTP ${r.code}" else error("HTTP ${r.code}")

    /**
     * Only Exception is caught, so Errors escape. The message comes from StudentError.tech.
     */
    private inline fun step(name: String, body: () -> String): CheckStep =
        try {
            CheckStep(name, true, body())
        } catch (e: Exception) {
            CheckStep(name, false, StudentError.tech(e))
        }

    private const val TIMEOUT_MS = 6_000
}
