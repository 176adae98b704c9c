/*
 * Runs one update check in the given scope. The outcome is fetched on the IO dispatcher, and a
 * status line is written into updHint. When a newer build is available, it is recorded, a notice
 * is posted and the build is downloaded while update tracks progress. update ends as Ready with
 * the file, or back at Idle if the download throws IOException.
 */
package top.bravebex.campus.ui

import android.content.Context
import java.io.IOException
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.bravebex.campus.net.DialTransport
import top.bravebex.campus.net.Net
import top.bravebex.campus.ui.update.UpdateUi
import top.bravebex.campus.update.CheckOutcome
import top.bravebex.campus.update.UpdateDownloader
import top.bravebex.campus.update.UpdatePrefs

/**
 * 「我的」里的检查更新：拉清单，结论写进 [updHint]；有新版本就记下提示、发通知、下载（底部进度条），
 * 下好后 [update] 变成 [UpdateUi.Ready] 等用户安装。自动检查（[userInitiated] 为 false）失败不出声。
 */
fun campusShellCheckUpdate(
    appCtx: Context,
    scope: CoroutineScope,
    update: MutableState<UpdateUi>,
    updHint: MutableState<String?>,
    versionCode: Int,
    version: String,
    dial: DialTransport?,
    userInitiated: Boolean,
) {
    // 正在下载就不再开第二个。
    if (update.value is UpdateUi.Progress) return
    // Only the Progress state above is refused, so a second check started while the first is still
    // fetching its outcome is not blocked.
    scope.launch {
        if (userInitiated) updHint.value = "正在检查更新…"
        // A null dial falls back to the shared Net.dial transport.
        when (val o = withContext(Dispatchers.IO) { fetchOutcome(dial ?: Net.dial, versionCode, appCtx) }) {
            // The up-to-date and skipped messages are written even for automatic checks; only
            // Failed stays silent unless the user asked.
            CheckOutcome.UpToDate -> updHint.value = "已是最新版本 $version"
            is CheckOutcome.Skipped -> updHint.value = "新版本 ${o.m.versionName} 已跳过"
            is CheckOutcome.Failed -> if (userInitiated) updHint.value = "检查更新失败：${o.message}"
            is CheckOutcome.Available -> {
                val m = o.m
                UpdatePrefs.setAvailable(appCtx, m)
                updHint.value = "新版本 ${m.versionName}，正在下载…"
                postUpdateNotice(appCtx, m, version)
                showDownloadStart(m, 0f, update)
                try {
                    val file = withContext(Dispatchers.IO) {
                        UpdateDownloader(appCtx).download(m) { st -> showDownloadProgress(m, st, update) }
                    }
                    update.value = UpdateUi.Ready(m, file)
                    updHint.value = "新版本 ${m.versionName} 已下载"
                } catch (e: IOException) {
                    update.value = UpdateUi.Idle
                    updHint.value = "新版本 ${m.versionName} 下载失败：${e.message}"
                }
            }
        }
    }
}
