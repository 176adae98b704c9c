/*
 * Reads named values from a Cookie header and builds a persistent Set-Cookie line.
 */
package top.bravebex.campus.school

/** Pure rules for session Cookie handling (no Android Context). */
object SchoolCookieRules {
    val SESSION_NAMES = listOf("SESSION", "__pstsid__")

    fun valueOf(header: String?, name: String): String? =
        header.orEmpty().split(";")
            .map { it.trim() }
            .firstNotNullOfOrNull { part ->
                val i = part.indexOf('=')
                // Parts without '=' or with an empty name are skipped, as are empty values, so
                // "SESSION=; SESSION=x" yields "x".
                if (i <= 0 || part.substring(0, i).trim() != name) null
                else part.substring(i + 1).trim().takeIf { it.isNotEmpty() }
            }

    /**
     * True if any session name has a non-empty value.
     */
    fun hasSession(header: String?): Boolean = SESSION_NAMES.any { valueOf(header, it) != null }

    fun persistent(cookie: String, path: String, maxAgeSeconds: Int, expiresRfc1123: String): String =
        "${cookie.trim()}; Path=$path; Max-Age=$maxAgeSeconds; Expires=$expiresRfc1123; Secure"
}
