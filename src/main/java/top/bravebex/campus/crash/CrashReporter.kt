package top.bravebex.campus.crash

import android.app.Application
import android.os.Build
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import top.bravebex.campus.BuildConfig
import top.bravebex.campus.net.Hosts

/**
 * 轻量闪退上报：应用一旦闪退，会把 Java/Kotlin 堆栈上送到后端。
 *
 * 注意：该通道只能捕获 Java/Kotlin 异常，**捕不到 native 层崩溃**。
 */
object CrashReporter {

    private const val ENDPOINT = "https://crash.campus-app.example/api/art/crash"

    fun install(app: Application) {
        // Keep the earlier handler so the crash still reaches it after reporting.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        // Reporting runs on a worker thread (the main thread may not touch the network), joined for
        // at most 6 s; any failure in it is swallowed so the earlier handler is still called.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            val w = Thread { runCatching { send(app, t.name, e) } }
            w.start()
            runCatching { w.join(6000) }
            // 仍交给原先的处理器
            prev?.uncaughtException(t, e)
        }
    }

    private fun send(app: Application, threadName: String, err: Throwable) {
        val sw = StringWriter()
        err.printStackTrace(PrintWriter(sw))
        val payload = JSONObject().apply {
            put("app", "campus")
            put("version", BuildConfig.VERSION_NAME)
            put("code", BuildConfig.VERSION_CODE)
            put("device", Build.MANUFACTURER + " " + Build.MODEL)
            put("android", Build.VERSION.RELEASE)
            put("thread", threadName)
            // 控制上送体积
            put("stack", sw.toString().take(12000))
        }
        val conn = URL(Hosts.url(ENDPOINT)).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = "POST"
                // Together these timeouts hold back the earlier handler by about five seconds at
                // most.
                connectTimeout = 2500
                readTimeout = 2500
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            conn.responseCode // 触发发送
        } finally {
            // A failure while disconnecting must not replace an exception raised by the send.
            runCatching { conn.disconnect() }
        }
    }
}
