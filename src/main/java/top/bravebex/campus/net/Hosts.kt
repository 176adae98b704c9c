/*
 * Sends every server address through an optional system-property override. base returns the
 * trimmed override without its trailing slash when it is set and non-empty; otherwise it returns
 * the given URL. url swaps only the scheme and authority and keeps the raw path.
 */
package top.bravebex.campus.net

import java.net.URI

/**
 * 服务器地址的唯一出口。系统属性 `campus.server`（如 `http://127.0.0.1:8080`）设了时，App 用到的每个
 * 服务器地址都指向它（本机跑和测试用）；没设时原样返回。
 */
object Hosts {
    const val PROPERTY = "campus.server"

    fun base(url: String): String =
        System.getProperty(PROPERTY)?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: url

    /** 完整地址：协议和主机按 [base] 换，路径不变。 */
    fun url(url: String): String = URI(url).let { base("${it.scheme}://${it.rawAuthority}") + it.rawPath }
}
