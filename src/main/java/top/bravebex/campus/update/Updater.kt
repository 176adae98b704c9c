package top.bravebex.campus.update

import java.net.URL
import kotlinx.serialization.json.Json
import top.bravebex.campus.net.DialTransport
import top.bravebex.campus.net.StudentError

/** 检查更新：拉清单，和当前版本、已跳过的版本比。 */
object Updater {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * 阻塞调用，放到 IO 线程。[url] 是清单地址。已跳过的版本不再提供：手动检查告诉用户它被跳过了，
     * 自动检查当作已是最新。
     */
    fun check(url: String, dial: DialTransport, versionCode: Int, skippedVersionCode: Int, userInitiated: Boolean): CheckOutcome =
        try {
            val r = dial.call("GET", url, mapOf("Accept" to "application/json"), null)
            if (r.code != 200) {
                CheckOutcome.Failed("服务器返回 ${r.code}")
            } else {
                val raw = json.decodeFromString(UpdateManifest.serializer(), r.text)
                val m = raw.copy(url = URL(URL(url), raw.url).toString())
                when {
                    m.versionCode <= versionCode -> CheckOutcome.UpToDate
                    m.versionCode <= skippedVersionCode -> if (userInitiated) CheckOutcome.Skipped(m) else CheckOutcome.UpToDate
                    else -> CheckOutcome.Available(m)
                }
            }
        } catch (e: Exception) {
            CheckOutcome.Failed(StudentError.tech(e))
        }
}
