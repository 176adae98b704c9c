/*
 * Shows the release notes for the running version, once per version, through two separate paths:
 * an in-app prompt and a system notification. Both look up notes for BuildConfig.VERSION_NAME in
 * the bundled changelog.tsv through notesFor. Each path records the version it has handled under
 * its own preference key, so it stops firing once that key matches. The in-app path relies on the
 * caller to call markInAppSeen after showing the notes, while maybeNotify marks the version
 * itself.
 */
package top.bravebex.campus.update

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import top.bravebex.campus.BuildConfig
import top.bravebex.campus.MainActivity
import top.bravebex.campus.R

object UpdateNotice {

    private const val PREF = "update_notice"
    private const val K_SEEN = "seen_version"
    private const val K_SEEN_IN_APP = "seen_in_app"
    private const val CH = "update"

    // changelog.tsv lines: "<version>\t<notes>", with "\n" written literally for line breaks; '#' starts a comment line.
    fun notesFor(ctx: Context, version: String): String? = runCatching {
        // A missing asset or read error becomes null through runCatching. Splitting with limit 2
        // keeps later tabs inside the notes. For example, version "1.2" with the line "1.2\tFixed
        // login\nFaster sync" returns two lines.
        ctx.assets.open("changelog.tsv").bufferedReader().use { reader ->
            reader.lineSequence().map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") }
                .map { it.split('\t', limit = 2) }
                .firstOrNull { it.size == 2 && it[0].trim() == version }?.get(1)
                ?.trim()
                ?.replace("\\n", "\n")
        }
    }.getOrNull()

    fun pendingInApp(ctx: Context): Pair<String, String>? {
        val v = BuildConfig.VERSION_NAME
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // Nothing is recorded here, so the prompt keeps coming back until markInAppSeen runs.
        if (sp.getString(K_SEEN_IN_APP, null) == v) return null
        val n = notesFor(ctx, v)
        return if (n.isNullOrBlank()) null else v to n
    }

    fun markInAppSeen(ctx: Context) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString(K_SEEN_IN_APP, BuildConfig.VERSION_NAME).apply()
    }

    fun maybeNotify(ctx: Context) {
        val v = BuildConfig.VERSION_NAME
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        if (sp.getString(K_SEEN, null) == v) return
        val n = notesFor(ctx, v)
        // The version is saved before the notes check, so a version without notes is not looked up
        // again on every launch.
        sp.edit().putString(K_SEEN, v).apply()
        if (n.isNullOrBlank()) return
        post(ctx, v, n)
    }

    private fun post(ctx: Context, version: String, body: String) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val ch = NotificationChannel(CH, "版本更新", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "每次更新后说明改了什么"
        }
        nm.createNotificationChannel(ch)
        val tap = PendingIntent.getActivity(
            ctx, 0, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val n = NotificationCompat.Builder(ctx, CH)
            .setSmallIcon(R.drawable.ic_stat_update)
            .setContentTitle("校园助手已更新到 $version")
            .setContentText(body.lineSequence().first())
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build()
        // The fixed id means a later post replaces the earlier one. Any failure to notify is
        // ignored.
        runCatching { nm.notify(3751, n) }
    }
}
