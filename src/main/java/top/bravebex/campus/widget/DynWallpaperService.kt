/*
 * Draws an animated live wallpaper behind the home screen. While visible, each DynEngine runs its
 * own HandlerThread, and tick on that thread draws a frame every FRAME_MS. Hiding or destroying
 * the surface stops the loop and quits the thread. drawFrame tries, in order, a parsed dynamic
 * spec, a user-image cinemagraph and a dusk default, all timed from surface creation and scaled by
 * the theme speed.
 */
package top.bravebex.campus.widget

import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.HandlerThread
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder

/**
 * 桌面系统壁纸服务：在桌面背后持续绘制动画。
 *
 * 设计：可见时起 16ms 自调度循环持续绘制；不可见即停。相位从 System.nanoTime() 起算。
 * 纯 Canvas 绘制，无网络。
 */
class DynWallpaperService : WallpaperService() {

    override fun onCreateEngine(): Engine = DynEngine()

    private inner class DynEngine : Engine() {
        private var holder: SurfaceHolder? = null
        private var handler: Handler? = null
        private var thread: HandlerThread? = null
        private var visible = false
        private var startedAt = 0L
        private var speed = 1f

        // Runs on the loop thread and stops itself once visible is cleared, without needing
        // stopLoop.
        private val tick = object : Runnable {
            override fun run() {
                if (!visible) return
                drawOnce()
                // Only onto its own loop: a tick of a loop already stopped must not join a new one.
                handler?.takeIf { it.looper.isCurrentThread }?.postDelayed(this, FRAME_MS)
            }
        }

        override fun onSurfaceCreated(h: SurfaceHolder) {
            super.onSurfaceCreated(h)
            holder = h
            readTheme()
            startedAt = System.nanoTime()
        }

        override fun onSurfaceDestroyed(h: SurfaceHolder) {
            // Cleared before stopping, so any tick that runs afterwards returns without drawing.
            visible = false
            stopLoop()
            holder = null
            super.onSurfaceDestroyed(h)
        }

        override fun onVisibilityChanged(isVisible: Boolean) {
            visible = isVisible
            if (isVisible) {
                readTheme()
                startLoop()
            } else {
                stopLoop()
            }
        }

        override fun onSurfaceChanged(h: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(h, format, width, height)
            // Redraws at once on a size change instead of waiting for the next tick, on the
            // calling thread.
            if (visible) drawOnce()
        }

        private fun readTheme() {
            // Any failure reading the theme leaves speed at 1.
            speed = runCatching { WidgetThemes.speed(this@DynWallpaperService) }.getOrDefault(1f)
        }

        private fun startLoop() {
            if (handler != null) return // 已在跑
            // Each start makes a fresh thread, because stopLoop quits the old one, so every show
            // after a hide builds a new loop.
            val t = HandlerThread("dyn-wallpaper").also { it.start() }
            thread = t
            val hp = Handler(t.looper)
            handler = hp
            hp.postDelayed(tick, FRAME_MS)
        }

        private fun stopLoop() {
            handler?.removeCallbacksAndMessages(null)
            handler = null
            thread?.quitSafely()
            thread = null
        }

        /** 一帧：锁 → 画 → 送显；任何异常吞掉（surface 已释放等）。 */
        fun drawOnce() {
            val hd = holder ?: return
            var c: Canvas? = null
            runCatching {
                // This return leaves drawOnce itself because runCatching is inline; with no canvas
                // there is nothing to unlock.
                c = hd.lockCanvas() ?: return
                drawFrame(c!!, hd.surfaceFrame.width().toFloat(), hd.surfaceFrame.height().toFloat())
            }
            // Unlocking sits outside the drawing block, so a canvas locked before a drawing error
            // is still posted.
            runCatching { c?.let { hd.unlockCanvasAndPost(it) } }
        }

        private fun drawFrame(c: Canvas, w: Float, h: Float) {
            // A failed read falls back to an empty spec, which then goes through the same parse
            // chain below.
            val spec = runCatching { WidgetThemes.spec(this@DynWallpaperService) }.getOrDefault("")
            // Seconds times speed, with speed floored at 0.2, so a higher speed plays faster. For
            // example, 3 s at speed 0.5 gives t = 1.5.
            val t = ((System.nanoTime() - startedAt) / 1_000_000_000.0).toFloat() * speed.coerceAtLeast(0.2f)
            val dyn = runCatching { WidgetDyn.parse(spec) }.getOrNull()
            if (dyn != null) {
                DynPainter.frame(c, dyn.first, t, w, h, dyn.second)
                return
            }
            val img = runCatching { WidgetDyn.parseImage(spec) }.getOrNull()
            if (img != null) {
                val bmp = runCatching {
                    BitmapFactory.decodeFile(WidgetThemes.userImageFile(this@DynWallpaperService).absolutePath)
                }.getOrNull()
                // With no image spec, or a file that does not decode, control falls through to the
                // dusk default.
                if (bmp != null) {
                    WidgetFrames.drawCinemagraph(c, bmp, img, t, w, h, Color.WHITE)
                    return
                }
            }
            // 默认兜底：黄昏。
            DynPainter.frame(c, DynPainter.Kind.DUSK, t * 0.6f, w, h, 0xFF7C6CF0.toInt())
        }
    }

    private companion object {
        const val FRAME_MS = 16L
    }
}
