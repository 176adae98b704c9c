package top.bravebex.campus.ui.library

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import top.bravebex.campus.ui.theme.C
import top.bravebex.campus.ui.theme.overlaySurface
import top.bravebex.campus.util.Links

/** App 内打开一条学习资料（WebView）。系统返回先退网页历史，退到头再 [onBack]；「‹ 返回」直接回列表。 */
@Composable
fun ResourceBrowser(startUrl: String, onBack: () -> Unit) {
    val webView = remember { mutableStateOf<WebView?>(null) }
    BackHandler { webView.value?.takeIf { it.canGoBack() }?.goBack() ?: onBack() }
    DisposableEffect(startUrl) { onDispose { webView.value?.destroy() } }
    Column(Modifier.fillMaxSize().overlaySurface) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("‹ 返回", color = C.txt2, fontSize = 14.sp, modifier = Modifier.clickable(onClick = onBack))
            Text(Links.hostOf(startUrl), color = C.txt3, fontSize = 13.sp, maxLines = 1, modifier = Modifier.padding(horizontal = 12.dp))
        }
        AndroidView(
            modifier = Modifier.fillMaxWidth().weight(1f),
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // 链接在本 WebView 里打开，不跳外部浏览器。
                    webViewClient = WebViewClient()
                    webView.value = this
                    loadUrl(startUrl)
                }
            },
        )
    }
}
