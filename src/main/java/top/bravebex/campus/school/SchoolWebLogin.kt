/*
 * Hosts the school's login page in a WebView, blocks navigation to addresses the profile does not
 * allow, fills in saved credentials, and on request reads the current-term timetable JSON out of
 * the page. A PageGate shared by SchoolWebClient and the reading coroutine marks when a page has
 * finished loading, and extractTimetableJson waits on it before running scripts. Injected scripts
 * leave their results in window globals, which poll reads back through evaluate and unquote until
 * a value or an error appears. SchoolCookie expires the school's cookies and clears its storage,
 * cache and history.
 */
package top.bravebex.campus.school

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import top.bravebex.campus.net.EamsLoginFailed
import top.bravebex.campus.ui.theme.C
import kotlin.coroutines.resume

/**
 * 学校官方登录页（WebView）：只放行 [SchoolProfile.allows] 的地址；登录后点「读取课表」，
 * 在页面里取当前学期课表 JSON 交给 [onCapture]。
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun SchoolWebLogin(
    profile: SchoolProfile,
    onCapture: (String) -> Unit,
    onFailed: (String) -> Unit,
    onCancel: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val webView = remember { mutableStateOf<WebView?>(null) }
    // A single gate per composition: the web client closes and opens it as pages load, and the
    // timetable read awaits it.
    val gate = remember { PageGate() }
    val progress = remember { mutableStateOf(0) }
    val diagnostic = remember { mutableStateOf("") }
    val firstScriptError = remember { mutableStateOf("") }
    val readError = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val step = remember { mutableStateOf("") }
    // A fraction reported by BrowserToolbarGesture; the toolbar row is shown only while it is
    // above 0.5.
    val toolbar = remember { mutableStateOf(1f) }
    // The effect is keyed on profile, so switching profiles disposes and re-runs it.
    DisposableEffect(profile) { SchoolWebViewDisposer(webView, profile, this) }
    // Back first walks the WebView history and cancels only when there is nothing left to go back
    // to.
    BackHandler { webView.value?.takeIf { it.canGoBack() }?.goBack() ?: onCancel() }

    Column(Modifier.fillMaxSize().background(C.bg).statusBarsPadding()) {
        if (toolbar.value > 0.5f) Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("‹ 取消", color = C.txt2, fontSize = 14.sp, modifier = Modifier.clickable(onClick = onCancel))
            Text(profile.name, color = C.txt, fontSize = 14.sp, modifier = Modifier.weight(1f).padding(horizontal = 12.dp))
            Text(
                if (busy.value) "读取中…" else "读取课表",
                color = C.violet, fontSize = 14.sp,
                modifier = Modifier.clickable(enabled = !busy.value) {
                    // A tap before the WebView exists does nothing and leaves busy unset.
                    val wv = webView.value ?: return@clickable
                    busy.value = true
                    readError.value = ""
                    step.value = "正在读取当前学期课表…"
                    scope.launch { loadTimetable(wv, gate, profile, onCapture, readError, diagnostic, busy, step) }
                },
            )
        }
        // The bar shows only for 1 to 99, so an idle page (0) and a finished page (100) hide it.
        if (progress.value in 1..99) LinearProgressIndicator(progress = { progress.value / 100f }, modifier = Modifier.fillMaxWidth())
        // The status lines appear in this order, and empty ones are skipped.
        listOf(step.value, readError.value, diagnostic.value).filter { it.isNotEmpty() }.forEach {
            Text(it, color = if (it == readError.value) C.red else C.txt3, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp))
        }
        AndroidView(
            modifier = Modifier.fillMaxWidth().weight(1f),
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // Cookies must be accepted, or the login session would not survive page loads.
                    CookieManager.getInstance().setAcceptCookie(true)
                    webChromeClient = SchoolWebChromeClient(progress, diagnostic, firstScriptError)
                    webViewClient = SchoolWebClient(profile, gate, onFailed)
                    setOnTouchListener(BrowserToolbarGesture(this, { busy.value }) { toolbar.value = it })
                    webView.value = this
                    // The first load runs inside the factory, so it happens once per created
                    // WebView and not on recomposition.
                    loadUrl(profile.loginUrl)
                }
            },
        )
    }
}

/** 只放行学校地址；页面开始加载时关闸，加载完开闸；主框架加载失败时改走备用登录页，再失败就交给 onFailed。 */
private class SchoolWebClient(
    private val profile: SchoolProfile,
    private val gate: PageGate,
    private val onFailed: (String) -> Unit,
) : WebViewClient() {
    /**
     * The backup page is tried at most once for the lifetime of this client.
     */
    private var triedBackup = false

    /**
     * Returning true cancels the navigation, so a disallowed address is blocked without any
     * message.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        !profile.allows(request.url.toString())

    /**
     * Every new page load closes the gate, so waiters only see the URL of a page that has fully
     * loaded.
     */
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) = gate.close()

    override fun onPageFinished(view: WebView, url: String) {
        // The gate opens before the auto-fill runs. Auto-fill runs after every finished page, and
        // the script returns early where there is no empty password box.
        gate.open(url)
        // A login form with saved credentials is filled in and submitted.
        val (user, pass) = CredentialVault.read(view.context) ?: return
        view.evaluateJavascript(fillLoginScript(user, pass), null)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: android.webkit.WebResourceError) {
        // Failures of images and other sub-resources are ignored; only the main document counts.
        if (!request.isForMainFrame) return
        // When the backup URL equals the login URL, the first failure goes straight to onFailed.
        if (!triedBackup && profile.backupLoginUrl != profile.loginUrl) {
            triedBackup = true
            view.loadUrl(profile.backupLoginUrl)
        } else {
            onFailed("打不开学校登录页：${error.description}")
        }
    }
}

/** 填好页面上的账号、密码框并提交所在表单；页面上没有密码框时什么也不做。 */
private fun fillLoginScript(user: String, pass: String): String {
    // Encoding as a JSON string gives a quoted, escaped JavaScript literal, so a password such as
    // a"b becomes "a\"b" and cannot break the script.
    val u = JsonPrimitive(user).toString()
    val p = JsonPrimitive(pass).toString()
    return """(function(){
  var pw=document.querySelector('input[type=password]'); if(!pw||pw.value) return;
  var form=pw.form||document;
  var name=form.querySelector('input[type=text],input[type=email],input[type=tel],input:not([type])');
  if(name) name.value=$u; pw.value=$p;
  var btn=form.querySelector('[type=submit],button');
  if(btn) btn.click(); else if(pw.form) pw.form.submit();
})()"""
}

/** 页面就绪闸：最近一次加载完成的页面地址；导航开始时重新关上。 */
internal class PageGate {
    /**
     * A completed deferred cannot be reset, so close swaps in a new one instead.
     */
    @Volatile private var ready = CompletableDeferred<String>()

    fun close() {
        // Only a completed deferred is replaced, so repeated closes keep the same pending one and
        // existing waiters get the next open.
        if (ready.isCompleted) ready = CompletableDeferred()
    }

    fun open(url: String) {
        // complete on an already completed deferred has no effect, so a second open without a
        // close in between keeps the first URL.
        ready.complete(url)
    }

    /** 等到页面加载完，返回它的地址。 */
    suspend fun await(timeoutMs: Long = 20_000): String = withTimeout(timeoutMs) { ready.await() }
}

/** 在课表页取当前学期 id，再在页面里拉取该学期课表 JSON。 */
internal suspend fun extractTimetableJson(wv: WebView, gate: PageGate, profile: SchoolProfile): String {
    val adapter = SchoolRegistry.adapter(profile)
    val table = profile.origin + profile.timetablePath
    // If the WebView is already on the timetable page, it is not reloaded, and the gate from the
    // last load is used.
    if (wv.url?.startsWith(table) != true) {
        // The gate is closed before loading, so await cannot return the current page's URL before
        // onPageStarted fires.
        gate.close()
        wv.loadUrl(table)
    }
    val at = gate.await()
    // Ending up on the backup login path means the session is not logged in, so scripts are not
    // run.
    if (profile.backupLoginPath != null && at.contains(profile.backupLoginPath)) throw EamsLoginFailed("还没登录教务")
    val sem = unquote(evaluate(wv, adapter.semesterScript)).orEmpty()
    // The semester script reports failures as a string with this prefix; the rest of the string
    // becomes the error message.
    if (sem.startsWith("__EAMS_ERROR__")) throw EamsLoginFailed(sem.removePrefix("__EAMS_ERROR__").trim())
    // For example, a script result of "\"123\"" unquotes to 123, while "abc" or an empty result
    // throws.
    val id = sem.toIntOrNull() ?: throw EamsLoginFailed("学期编号不对：$sem")
    // This script's return value is ignored; the timetable arrives through window.__eamsPayload,
    // which poll reads.
    evaluate(wv, adapter.fetchScript(adapter.printDataPath(id)))
    return poll(wv, "__eamsPayload", "__eamsError") ?: throw EamsLoginFailed("没读到课表")
}

/** 学籍信息 JSON；读不到时为 null。 */
suspend fun extractEamsProfile(wv: WebView): String? {
    evaluate(wv, ShuweiExtraction.profileScript)
    return poll(wv, "__eamsProfile", "__eamsProfileError")
}

/** 考试与成绩页的记录 JSON；读不到时为 null。 */
suspend fun extractEamsRecords(wv: WebView): String? {
    evaluate(wv, ShuweiExtraction.recordsScript)
    return poll(wv, "__eamsRecords", "__eamsRecordsError")
}

/**
 * The callback receives the script result JSON-encoded. Cancelling the coroutine does not stop the
 * script already sent to the page.
 */
private suspend fun evaluate(wv: WebView, script: String): String? = suspendCancellableCoroutine { c ->
    wv.evaluateJavascript(script) { c.resume(it) }
}

/** 等页面把结果写进 window[ok]（或把错误写进 window[err]），最多 20 秒。 */
private suspend fun poll(wv: WebView, ok: String, err: String): String = withTimeout(20_000) {
    var result: String? = null
    while (result == null) {
        // The error global is checked before the result on every round, so an error wins if both
        // are set.
        unquote(evaluate(wv, "window.$err"))?.let { throw EamsLoginFailed(it) }
        // While the result is still unset, the loop sleeps 300 ms and asks again until the 20 s
        // timeout throws.
        result = unquote(evaluate(wv, "window.$ok")) ?: run { delay(300); null }
    }
    result
}

/** evaluateJavascript 的结果是 JSON 编码的：字符串去掉引号，null 为 null。 */
private fun unquote(value: String?): String? =
    value?.let { runCatching { (Json.parseToJsonElement(it) as? JsonPrimitive)?.contentOrNull }.getOrNull() }

/** 学校 WebView 的 Cookie：CookieManager 没有按域名删除，只能逐个写成过期。 */
object SchoolCookie {
    fun clear(host: String) {
        val cm = CookieManager.getInstance()
        val url = "https://$host"
        cm.getCookie(url)?.split(';')?.map { it.substringBefore('=').trim() }?.filter { it.isNotEmpty() }?.forEach { name ->
            cm.setCookie(url, "$name=; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/")
        }
        // flush persists the expirations to storage.
        cm.flush()
    }

    /** 清掉学校和统一认证的会话，以及页面缓存、历史、表单和本地存储。 */
    fun clearAll(wv: WebView, profile: SchoolProfile) {
        (setOf(profile.host) + profile.extraTrustedHosts).forEach(::clear)
        // Web storage is deleted only for profile.origin, while cookies are cleared for every
        // trusted host.
        WebStorage.getInstance().deleteOrigin(profile.origin)
        wv.clearCache(true)
        wv.clearHistory()
        wv.clearFormData()
    }
}
