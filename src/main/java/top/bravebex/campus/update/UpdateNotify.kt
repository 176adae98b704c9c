package top.bravebex.campus.update

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import top.bravebex.campus.MainActivity
import top.bravebex.campus.R

/** 「发现新版本」的系统通知；与更新后的说明（[UpdateNotice]）分开渠道和编号。 */
object UpdateNotify {
    private const val CH = "update_available"
    private const val ID = 3752

    /** 发出通知；通知被关掉或发不出返回 false。 */
    fun post(ctx: Context, m: UpdateManifest, version: String): Boolean {
        val nm = NotificationManagerCompat.from(ctx)
        if (!nm.areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(NotificationChannel(CH, "新版本", NotificationManager.IMPORTANCE_DEFAULT))
        }
        val tap = PendingIntent.getActivity(
            ctx, 1, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val text = "当前 $version · 安装包 ${UpdateLogic.humanSize(m.size)}"
        val n = NotificationCompat.Builder(ctx, CH)
            .setSmallIcon(R.drawable.ic_stat_update)
            .setContentTitle("校园助手有新版本 ${m.versionName}")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(if (m.notes.isBlank()) text else "$text\n${m.notes}"))
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build()
        return runCatching { nm.notify(ID, n) }.isSuccess
    }
}
