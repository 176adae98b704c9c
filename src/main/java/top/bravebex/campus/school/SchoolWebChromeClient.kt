/*
 * Pushes WebView load progress and ERROR-level console messages into Compose state owned by the
 * caller. diagnostic always holds the latest script error, while firstScriptError is written only
 * while it is empty, so it keeps the earliest one.
 */
package top.bravebex.campus.school

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.compose.runtime.MutableState

import java.net.URI

/** 采集页诊断：记录加载进度与脚本错误位置。 */
internal class SchoolWebChromeClient(
    private val progress: MutableState<Int>,
    private val diagnostic: MutableState<String>,
    private val firstScriptError: MutableState<String>,
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        progress.value = newProgress
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            val file = runCatching { URI(consoleMessage.sourceId()).path }
                .getOrNull()
                .orEmpty()
                .substringAfterLast('/')
                .take(48)
            // 只保留脚本文件名与行号，不记录错误正文。
            val line = "脚本错误 $file:${consoleMessage.lineNumber()}"
            diagnostic.value = line
            if (firstScriptError.value.isEmpty()) {
                firstScriptError.value = line
            }
        }
        return true // 已处理，不再交给默认处理
    }
}
