/*
 * Finishes a save by running saveChoice off the main thread, then clearing the busy marker and
 * job, and reporting the result through the notification, a close callback and a message.
 */
package top.bravebex.campus.ui.me

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.jvm.internal.Ref

import top.bravebex.campus.widget.ArtItem

internal suspend fun finishSave(
    ctx: Context,
    item: ArtItem,
    onClose: () -> Unit,
    bad: Ref.BooleanRef,
    target: String,
    busyId: MutableState<String?>,
    msg: MutableState<String?>,
) {
    // Download and file writes run on the IO dispatcher; saveChoice may set bad to choose the
    // error text below.
    val ok = withContext(Dispatchers.IO) { saveChoice(item, target, ctx, bad) }
    // Cleared on success and failure alike, so the item stops showing as busy either way.
    busyId.value = null
    MediaJob.finish()
    if (ok) {
        MediaNotify.done(ctx, if (item.animated) "动图已保存到本机" else "图片已保存")
        onClose()
    } else {
        MediaNotify.cancel(ctx)
    }
    if (!ok) {
        // bad.element marks an animated download that saved but failed its checks.
        msg.value = if (bad.element) "这段动图没下完整，再点一次试试" else "这张图没下下来，换一张试试"
    }
}
