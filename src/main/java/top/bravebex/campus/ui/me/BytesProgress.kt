/*
 * Builds a download-progress callback that records byte counts in MediaJob and mirrors them into
 * the ongoing notification.
 */
package top.bravebex.campus.ui.me

import android.content.Context

internal fun bytesProgress(ctx: Context): (Long, Long) -> Unit = { done, total ->
    MediaJob.progress(done, total)
    val pct = MediaJob.pct.value
    MediaNotify.update(
        ctx,
        pct,
        if (pct >= 0) "校园助手 · 正在下载 $pct%"
        else "校园助手 · 已下载 ${MediaJob.humanBytes(done)}",
    )
}
