package top.bravebex.campus.ui.me

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import top.bravebex.campus.MainActivity
import top.bravebex.campus.R

/** 图库素材下载的通知：开始、进度（pct < 0 为不确定）、完成、取消。全局单作业，与 [MediaJob] 对应。 */
object MediaNotify {
    private const val CH = "media_download"
    private const val ID = 3752

    @Volatile private var title = ""
    @Volatile private var last = ""

    fun start(ctx: Context, text: String, title: String) {
        this.title = title
        post(ctx, text, -1, ongoing = true)
    }

    fun update(ctx: Context, pct: Int, text: String) {
        // Progress fires for every chunk; only a changed line is posted again.
        if (text == last) return
        post(ctx, text, pct, ongoing = true)
    }

    fun done(ctx: Context, text: String) = post(ctx, text, null, ongoing = false)

    fun cancel(ctx: Context) {
        last = ""
        runCatching { manager(ctx).cancel(ID) }
    }

    private fun manager(ctx: Context) = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** [pct] 为 null 时不带进度条。 */
    private fun post(ctx: Context, text: String, pct: Int?, ongoing: Boolean) {
        last = text
        val nm = manager(ctx)
        nm.createNotificationChannel(NotificationChannel(CH, "素材下载", NotificationManager.IMPORTANCE_LOW))
        val tap = PendingIntent.getActivity(
            ctx, 0, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val b = NotificationCompat.Builder(ctx, CH)
            .setSmallIcon(R.drawable.ic_stat_update)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(ongoing)
            .setAutoCancel(!ongoing)
            .setOnlyAlertOnce(true)
            .setContentIntent(tap)
        if (pct != null) b.setProgress(100, pct.coerceAtLeast(0), pct < 0)
        runCatching { nm.notify(ID, b.build()) }
    }
}
