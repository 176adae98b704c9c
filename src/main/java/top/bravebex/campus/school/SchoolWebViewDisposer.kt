/*
 * Disposes the collection WebView when the effect leaves composition. A remembered session flushes
 * cookies and clears cache and history; otherwise cookies are cleared. The view is then destroyed
 * and the state set to null.
 */
package top.bravebex.campus.school

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

/** 释放采集 WebView：按是否记住登录保留或清除会话，然后销毁。 */
class SchoolWebViewDisposer(
    private val webView: MutableState<WebView?>,
    private val profile: SchoolProfile,
    private val scope: DisposableEffectScope,
) : DisposableEffectResult {
    override fun dispose() {
        webView.value?.let { wv ->
            if (SchoolSession.remembered(wv.context, profile)) {
                // 记住登录：刷盘保存 Cookie，清除缓存与历史。
                SchoolSession.flush()
                wv.clearCache(true)
                wv.clearHistory()
            } else {
                // 单次采集：清除会话 Cookie，不留会话。
                SchoolCookie.clearAll(wv, profile)
            }
            // Destroy errors are ignored so the state is still cleared.
            runCatching { wv.destroy() }
        }
        webView.value = null
    }
}
