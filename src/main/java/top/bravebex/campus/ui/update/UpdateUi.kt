package top.bravebex.campus.ui.update

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.launch
import top.bravebex.campus.BuildConfig
import top.bravebex.campus.ui.theme.C
import top.bravebex.campus.ui.theme.digits
import top.bravebex.campus.update.DownloadProgress
import top.bravebex.campus.update.UpdateInstall
import top.bravebex.campus.update.UpdateLogic
import top.bravebex.campus.update.UpdateManifest
import top.bravebex.campus.update.UpdatePrefs

/** 外壳里的更新状态：空闲、下载中（底部进度条）、已下好待安装。 */
sealed interface UpdateUi {
    data object Idle : UpdateUi

    data class Progress(val m: UpdateManifest, val fraction: Float, val st: DownloadProgress? = null) : UpdateUi

    data class Ready(val m: UpdateManifest, val file: File) : UpdateUi
}

/** 下载中在底部画 82 dp 的进度条（外壳这时给内容留出同样的底边）；下好后问装不装。 */
@Composable
fun UpdateBar(update: MutableState<UpdateUi>, modifier: Modifier = Modifier) {
    when (val u = update.value) {
        is UpdateUi.Progress -> Box(modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            Column(
                Modifier.fillMaxWidth().height(82.dp).background(C.card).padding(horizontal = 16.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.SpaceBetween,
            ) {
                Text("正在下载新版本 ${u.m.versionName}", color = C.txt, fontSize = 14.sp)
                LinearProgressIndicator(progress = { u.fraction }, Modifier.fillMaxWidth(), color = C.violet, trackColor = C.line)
                val st = u.st
                Text(
                    if (st == null) "正在连接…"
                    else "${(st.fraction * 100).toInt()}% · ${UpdateLogic.humanSize(st.received)} / ${UpdateLogic.humanSize(st.total)}" +
                        if (st.retry > 0) " · 第 ${st.retry} 次重试" else "",
                    color = C.txt2, fontSize = 12.sp, style = digits,
                )
            }
        }
        is UpdateUi.Ready -> {
            val ctx = LocalContext.current
            val scope = rememberCoroutineScope()
            AlertDialog(
                onDismissRequest = { update.value = UpdateUi.Idle },
                title = { Text("新版本 ${u.m.versionName} 已下载") },
                text = { Text(u.m.notes.ifBlank { "安装包 ${UpdateLogic.humanSize(u.m.size)}" }) },
                confirmButton = {
                    TextButton(onClick = {
                        update.value = UpdateUi.Idle
                        scope.launch { UpdateInstall.start(ctx.applicationContext, u.file, u.m.versionCode, BuildConfig.VERSION_CODE) }
                    }) { Text("安装") }
                },
                dismissButton = {
                    TextButton(onClick = {
                        UpdatePrefs.skip(ctx, u.m.versionCode)
                        update.value = UpdateUi.Idle
                    }) { Text("跳过此版本") }
                },
            )
        }
        UpdateUi.Idle -> Unit
    }
}
