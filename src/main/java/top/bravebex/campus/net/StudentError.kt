/*
 * Turns an exception into one line for check records. Common network exception types get fixed
 * labels, and any other exception is named by its simple class name.
 */
package top.bravebex.campus.net

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/** 异常转成简短文字。 */
object StudentError {
    /** 核对记录用的技术说明：异常类别 + 原文，截到 200 字。 */
    fun tech(e: Exception): String {
        val kind = when (e) {
            is UnknownHostException -> "域名解析失败"
            is ConnectException -> "连接被拒"
            is SocketTimeoutException -> "超时"
            is SSLException -> "TLS 失败"
            else -> e.javaClass.simpleName
        }
        // A null message leaves only the label and separator, for example "超时：". Longer text is
        // cut at 200 characters.
        return "$kind：${e.message ?: ""}".take(200)
    }
}
