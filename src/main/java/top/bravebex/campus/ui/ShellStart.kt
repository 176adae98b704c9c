/*
 * Holds two startup composables. ShellNotices shows at most one dialog at a time: the pending
 * update notes come first, and the first unseen server notice appears only after they are
 * dismissed. ResumeTimetableCheck registers a lifecycle observer. On every resume with a stored
 * token, it checks the timetable against the cloud on the IO dispatcher and records the result in
 * the local check log.
 */
package top.bravebex.campus.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.bravebex.campus.CampusApplication
import top.bravebex.campus.data.remote.PlanApplier
import top.bravebex.campus.net.ApiResult
import top.bravebex.campus.notice.Notice
import top.bravebex.campus.notice.NoticeRepo
import top.bravebex.campus.update.UpdateNotice

/** 启动后各弹一次：更新后的说明（每个版本一次），然后是第一条未读的服务器公告。 */
@Composable
fun ShellNotices(appCtx: Context) {
    // The pending notes are read once per composition, not on every recomposition.
    val notes = remember { mutableStateOf(UpdateNotice.pendingInApp(appCtx)) }
    val notice = remember { mutableStateOf<Notice?>(null) }
    LaunchedEffect(Unit) {
        // The notice is loaded once on the IO dispatcher and marked seen before it is shown, so it
        // counts as seen even if the dialog is never closed.
        val n = withContext(Dispatchers.IO) { NoticeRepo.firstUnseen(appCtx) } ?: return@LaunchedEffect
        NoticeRepo.markSeen(appCtx, n.id)
        notice.value = n
    }
    val v = notes.value
    val n = notice.value
    // The update notes take priority, and the notice waits in state until notes becomes null.
    if (v != null) {
        // Closing marks the notes seen and clears them, which lets the notice dialog appear on the
        // next composition.
        val close = {
            UpdateNotice.markInAppSeen(appCtx)
            notes.value = null
        }
        AlertDialog(
            onDismissRequest = close,
            confirmButton = { TextButton(onClick = close) { Text("知道了") } },
            title = { Text("校园助手已更新到 ${v.first}") },
            text = { Text(v.second) },
        )
    } else if (n != null) {
        // The image loads in the background and is keyed on n.image. The dialog shows the text
        // first, and the image appears only if the bitmap is non-null.
        val bmp by produceState<android.graphics.Bitmap?>(null, n.image) {
            value = withContext(Dispatchers.IO) { NoticeRepo.image(n.image) }
        }
        AlertDialog(
            onDismissRequest = { notice.value = null },
            confirmButton = { TextButton(onClick = { notice.value = null }) { Text("知道了") } },
            dismissButton = if (n.link.isBlank()) null else {
                {
                    // NEW_TASK is needed because the activity is started from a non-activity
                    // context. runCatching swallows failures such as no app able to open the link.
                    TextButton(onClick = {
                        notice.value = null
                        runCatching { appCtx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(n.link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    }) { Text("查看") }
                }
            },
            title = { Text(n.title) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    bmp?.let { Image(it.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxWidth().heightIn(max = 180.dp)) }
                    Text(n.body)
                }
            },
        )
    }
}

/**
 * 每次回到前台自动向云端核对课表（已登录才做），结论写进核对记录，「我的」里显示。
 */
@Composable
fun ResumeTimetableCheck(appCtx: Context) {
    // This cast throws ClassCastException unless appCtx is the CampusApplication instance.
    val app = appCtx as CampusApplication
    val scope = rememberCoroutineScope()
    val owner = LocalLifecycleOwner.current
    // The effect is keyed on the lifecycle owner, so a new owner gets a fresh observer.
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) scope.launch(Dispatchers.IO) {
                // Without a token nothing is checked or recorded.
                val t = fetchToken(appCtx) ?: return@launch
                try {
                    when (val r = checkTimetable(appCtx, app, t)) {
                        is ApiResult.Err -> recordFailedCheck(app, r)
                        is ApiResult.Ok -> PlanApplier.recordCheck(app.db, if (r.value.fresh) "自动核对：与云端一致" else "自动核对：已按云端更新")
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that leaving the scope is not recorded as a
                    // failed check.
                    throw e
                } catch (e: Exception) {
                    recordCheckException(app, e)
                }
            }
        }
        owner.lifecycle.addObserver(observer)
        ObserverDisposable(owner, observer)
    }
}
