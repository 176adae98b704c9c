package top.bravebex.campus.net

import java.net.InetAddress
import java.net.InetSocketAddress
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Raw TLS 连接工具类（无 SNI 模式）
 */
object RawTls {
    /**
     * 将主机名或 IP 转换为字面量地址字符串
     * 如果已经是字面量，直接返回；否则解析后返回字面量
     */
    fun literal(hostOrIp: String): String {
        return literal(InetAddress.getByName(hostOrIp))
    }

    /**
     * 将 InetAddress 转换为字面量字符串
     */
    fun literal(addr: InetAddress): String = addr.hostAddress

    /**
     * 创建无 SNI 的 SSLSocket（Raw TLS 模式）
     * @param hostOrIp 主机名或 IP
     * @param port 端口号
     * @param timeoutMs 连接超时时间（毫秒）
     * @return SSLSocket 实例
     */
    fun connectNoSni(hostOrIp: String, port: Int, timeoutMs: Int): SSLSocket {
        val f = SSLSocketFactory.getDefault() as SSLSocketFactory
        val s = f.createSocket() as SSLSocket
        // Connecting by literal address gives the socket no hostname, so the handshake sends no
        // SNI.
        s.connect(InetSocketAddress(literal(hostOrIp), port), timeoutMs)
        s.soTimeout = timeoutMs
        try {
            s.startHandshake()
            // The certificate name is checked against hostOrIp, not the literal address connected
            // to.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(hostOrIp, s.session)) {
                throw SSLPeerUnverifiedException("Hostname $hostOrIp not verified")
            }
        } catch (e: Exception) {
            // Close on any failure before rethrowing, so callers only get a verified socket.
            try {
                s.close()
            } catch (_: Exception) {
            }
            throw e
        }
        return s
    }
}
