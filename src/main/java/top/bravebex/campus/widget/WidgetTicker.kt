/*
 * Drives widget animation by posting a runnable on the main-thread handler that sends a tick
 * broadcast to `TodayWidgetProvider` every 250ms. While the app is visible it only reschedules,
 * and the run ends once 20 minutes pass since the last `start`, about 4800 ticks at most.
 */
package top.bravebex.campus.widget

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * 小组件动画的节拍器：每 [STEP_MS] 毫秒向 [TodayWidgetProvider] 发一次刷新广播，
 * 应用在前台时跳过广播只续排；最多连续运行 [MAX_RUN_MS]，超时自动停止。
 */
object WidgetTicker {
    private const val STEP_MS = 250L
    private const val MAX_RUN_MS = 20 * 60_000L

    private var running = false
    private var appCtx: Context? = null
    private val handler = Handler(Looper.getMainLooper())
    private var startedAt = 0L

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            // Checked before the foreground test, so the time limit also ends a run that stayed in
            // the foreground.
            if (SystemClock.elapsedRealtime() - startedAt > MAX_RUN_MS) { stop(); return }
            if (AppForeground.visible) {
                // 前台可见时不发广播，只排下一次
                handler.postDelayed(this, STEP_MS)
                return
            }
            val ctx = appCtx ?: run { stop(); return }
            runCatching {
                ctx.sendBroadcast(Intent(ctx, TodayWidgetProvider::class.java)
                    .setAction(TodayWidgetProvider.ACTION_TICK))
            }
            handler.postDelayed(this, STEP_MS)
        }
    }

    fun start(ctx: Context) {
        appCtx = ctx.applicationContext
        // A repeat call only restarts the 20-minute window; no second runnable is posted.
        if (running) { startedAt = SystemClock.elapsedRealtime(); return }
        running = true
        startedAt = SystemClock.elapsedRealtime()
        handler.postDelayed(tick, STEP_MS)
    }

    fun stop() { running = false; handler.removeCallbacks(tick) }
}
