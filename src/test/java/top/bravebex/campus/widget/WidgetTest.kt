package top.bravebex.campus.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.bravebex.campus.CampusApplication
import top.bravebex.campus.R
import top.bravebex.campus.data.local.Course
import top.bravebex.campus.data.local.Slot
import top.bravebex.campus.data.seed.Seed
import java.time.Duration
import java.time.LocalDate
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private lateinit var app: CampusApplication
    private val mgr get() = AppWidgetManager.getInstance(app)

    @Before fun open() {
        app = ApplicationProvider.getApplicationContext()
        runBlocking {
            app.seedJob?.join()
            Seed(
                listOf(Course(1, "英语", "王老师")),
                listOf(Slot(course_id = 1, day = LocalDate.now().dayOfWeek.value, start_node = 1, end_node = 2, weeks = setOf(1),
                    room = "A101", start_time = "00:00", end_time = "23:59")),
            ).writeTo(app.db)
        }
    }

    /** Lets the render coroutine finish and post its update to the main thread. */
    private fun textOf(id: Int, view: Int, until: (String) -> Boolean): TextView {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            val tv = shadowOf(mgr).getViewFor(id)?.findViewById<TextView>(view)
            if (tv != null && until(tv.text.toString())) return tv
            check(System.currentTimeMillis() < deadline) { "widget text never came: ${tv?.text}" }
        }
    }

    @Test fun refreshShowsTodaysClassAndItsTimeAndTheRefreshBroadcastRendersAgain() {
        val id = shadowOf(mgr).createWidget(TodayWidgetProvider::class.java, R.layout.widget_today)
        assertEquals(1, WidgetPin.placedCount(app))
        TodayWidgetProvider.refresh(app)
        textOf(id, R.id.widget_head) { it == "英语" }
        assertEquals("正在上课", textOf(id, R.id.widget_status) { true }.text.toString())
        assertTrue(textOf(id, R.id.widget_meta) { true }.text.contains("00:00"))
        // A theme change shows only after the next render, which the broadcast asks for.
        WidgetThemes.set(app, "light")
        app.sendBroadcast(Intent(app, TodayWidgetProvider::class.java).setAction(TodayWidgetProvider.ACTION_REFRESH))
        val head = textOf(id, R.id.widget_head) { true }
        val deadline = System.currentTimeMillis() + 10_000
        while (head.currentTextColor != WidgetThemes.of("light").headColor && System.currentTimeMillis() < deadline) textOf(id, R.id.widget_head) { true }
        assertEquals(WidgetThemes.of("light").headColor, textOf(id, R.id.widget_head) { true }.currentTextColor)
    }

    @Test fun themeSpecsGiveTheirColours() {
        val light = WidgetThemes.of("light")
        assertTrue(light.light)
        assertEquals(-134744325, light.bgColor)
        assertEquals(-15067610, light.headColor)
        assertTrue(!WidgetThemes.of("diy:200:1").light)
        assertTrue(WidgetThemes.of("diy:200:0").light)
        assertEquals(WidgetThemes.presets.first(), WidgetThemes.of("no-such-theme"))
    }

    @Test fun wallpaperEngineDrawsFramesWhileVisible() {
        val service = Robolectric.setupService(DynWallpaperService::class.java)
        val bmp = Bitmap.createBitmap(64, 96, Bitmap.Config.ARGB_8888)
        val posted = CountDownLatch(2)
        val holder = object : SurfaceHolder {
            override fun lockCanvas() = Canvas(bmp)
            override fun lockCanvas(dirty: Rect?) = Canvas(bmp)
            override fun unlockCanvasAndPost(canvas: Canvas) = posted.countDown()
            override fun getSurfaceFrame() = Rect(0, 0, 64, 96)
            override fun addCallback(callback: SurfaceHolder.Callback?) {}
            override fun removeCallback(callback: SurfaceHolder.Callback?) {}
            override fun isCreating() = false
            override fun setType(type: Int) {}
            override fun setFixedSize(width: Int, height: Int) {}
            override fun setSizeFromLayout() {}
            override fun setFormat(format: Int) {}
            override fun setKeepScreenOn(screenOn: Boolean) {}
            override fun getSurface(): Surface? = null
        }
        val engine = service.onCreateEngine()
        engine.onSurfaceCreated(holder)
        engine.onVisibilityChanged(true)
        // The frame loop runs on its own thread on Robolectric's clock, which moves as the main looper idles.
        repeat(250) { if (!posted.await(20, TimeUnit.MILLISECONDS)) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
        assertEquals(0, posted.count)
        engine.onVisibilityChanged(false)
        val pixels = IntArray(64 * 96).also { bmp.getPixels(it, 0, 64, 0, 0, 64, 96) }
        assertTrue(pixels.any { it != 0 })
    }
}
