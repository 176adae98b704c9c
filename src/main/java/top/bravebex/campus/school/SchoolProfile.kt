/*
 * Describes one school's web endpoints, deriving host and login URLs from `origin` plus paths, and
 * decides which URLs belong to the school.
 */
package top.bravebex.campus.school

import java.net.URI

data class SchoolProfile(
    val id: String,
    val name: String,
    val level: String,
    val origin: String,
    val adapterId: String,
    val loginPath: String,
    val timetablePath: String,
    val extraTrustedHosts: Set<String> = emptySet(),
    val backupLoginPath: String? = null
) {
    val host: String get() = URI(origin).host
    val loginUrl: String get() = "$origin$loginPath"
    val backupLoginUrl: String get() = "$origin${backupLoginPath ?: loginPath}"

    /**
     * True only for absolute https URLs without user-info, on the default port or 443, whose host
     * matches origin's or an extra host regardless of case. Parse errors return false.
     */
    fun allows(url: String): Boolean = runCatching {
        val uri = URI(url)
        val host = uri.host?.lowercase(); val canonical = URI(origin).host?.lowercase()
        val trusted = host == canonical || host != null && extraTrustedHosts.any { it.lowercase() == host }
        uri.isAbsolute && uri.scheme?.lowercase() == "https" && trusted && uri.rawUserInfo == null &&
            (uri.port == -1 || uri.port == 443)
    }.getOrDefault(false)
}
