/*
 * Tests the today widget, widget themes, the live wallpaper engine and user media under
 * Robolectric, on a database seeded with one course that runs all day today. Widget tests create a
 * widget on the shadow AppWidgetManager and ask TodayWidgetProvider to refresh. They then use
 * viewOf, which keeps idling the main looper until the hosted view meets a condition, because
 * rendering finishes in a coroutine that posts back. Wallpaper tests give the DynWallpaperService
 * engine a SurfaceHolder that draws into a Bitmap, then read the pixels back. Photo and media
 * tests work on files in the app's storage.
 */
package top.bravebex.campus.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import top.bravebex.campus.CampusApplication
import top.bravebex.campus.R
import top.bravebex.campus.data.local.Course
import top.bravebex.campus.data.local.Slot
import top.bravebex.campus.data.seed.Seed
import top.bravebex.campus.ui.theme.UserMedia
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private lateinit var app: CampusApplication
    private val mgr get() = AppWidgetManager.getInstance(app)

    /**
     * The slot spans 00:00 to 23:59 on today's weekday, so its status does not depend on the
     * clock.
     */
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
    private fun <V : View> viewOf(id: Int, view: Int, until: (V) -> Boolean): V {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            // Advances Robolectric's clock by 20 ms and runs what was posted to the main thread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // getViewFor may return null before the first update.
            val v = shadowOf(mgr).getViewFor(id)?.findViewById<V>(view)
            if (v != null && until(v)) return v
            // Fails with the last view seen once 10 s of wall time have passed.
            check(System.currentTimeMillis() < deadline) { "widget view never came: $v" }
        }
    }

    private fun textOf(id: Int, view: Int, until: (String) -> Boolean): TextView = viewOf(id, view) { tv: TextView -> until(tv.text.toString()) }

    @Test fun refreshShowsTodaysClassAndItsTimeAndTheRefreshBroadcastRendersAgain() {
        val id = shadowOf(mgr).createWidget(TodayWidgetProvider::class.java, R.layout.widget_today)
        assertEquals(1, WidgetPin.placedCount(app))
        TodayWidgetProvider.refresh(app)
        textOf(id, R.id.widget_head) { it == "英语" }
        // The head already matched, so whatever the status shows now comes from this render.
        assertEquals("正在上课", textOf(id, R.id.widget_status) { true }.text.toString())
        assertTrue(textOf(id, R.id.widget_meta) { true }.text.contains("00:00"))
        // A theme change shows only after the next render, which the broadcast asks for.
        WidgetThemes.set(app, "light")
        // Sends the provider's own ACTION_REFRESH through the system broadcast path.
        app.sendBroadcast(Intent(app, TodayWidgetProvider::class.java).setAction(TodayWidgetProvider.ACTION_REFRESH))
        val head = textOf(id, R.id.widget_head) { true }
        val deadline = System.currentTimeMillis() + 10_000
        // Each textOf call idles the looper again; the loop stops at the light head colour or
        // after 10 s.
        while (head.currentTextColor != WidgetThemes.of("light").headColor && System.currentTimeMillis() < deadline) textOf(id, R.id.widget_head) { true }
        // The view is fetched again rather than read from head.
        assertEquals(WidgetThemes.of("light").headColor, textOf(id, R.id.widget_head) { true }.currentTextColor)
    }

    @Test fun aCardMadeLargerShowsAgainTheLinesItHidWhenSmall() {
        val id = shadowOf(mgr).createWidget(TodayWidgetProvider::class.java, R.layout.widget_today)
        // Kept to check that the resize re-renders into the same hosted view.
        val host = shadowOf(mgr).getViewFor(id)
        // No size given: the declared default, 250×110 dp, has no room for the time/room line or the footer.
        TodayWidgetProvider.refresh(app)
        viewOf<View>(id, R.id.widget_meta) { it.visibility == View.GONE }
        // A 320×220 dp minimum gives room for the meta line and the footer.
        mgr.updateAppWidgetOptions(id, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 320); putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 220)
        })
        TodayWidgetProvider.refresh(app)
        viewOf<View>(id, R.id.widget_meta) { it.visibility == View.VISIBLE }
        viewOf<View>(id, R.id.widget_foot) { it.visibility == View.VISIBLE }
        assertSame(host, shadowOf(mgr).getViewFor(id))
    }

    @Test fun themeSpecsGiveTheirColours() {
        val light = WidgetThemes.of("light")
        assertTrue(light.light)
        assertEquals(-134744325, light.bgColor)
        assertEquals(-15067610, light.headColor)
        // The two custom ids differ only in the last field: 1 gives a dark spec and 0 a light one.
        assertTrue(!WidgetThemes.of("diy:200:1").light)
        assertTrue(WidgetThemes.of("diy:200:0").light)
        // An unknown id falls back to the first preset.
        assertEquals(WidgetThemes.presets.first(), WidgetThemes.of("no-such-theme"))
    }

    /** A surface that draws into [bmp] and counts the frames posted. */
    private fun surfaceOn(bmp: Bitmap, posted: CountDownLatch = CountDownLatch(0)) = object : SurfaceHolder {
        // Each frame gets a new Canvas on the same bitmap, so what was drawn stays in bmp.
        override fun lockCanvas() = Canvas(bmp)
        override fun lockCanvas(dirty: Rect?) = Canvas(bmp)
        override fun unlockCanvasAndPost(canvas: Canvas) = posted.countDown()
        override fun getSurfaceFrame() = Rect(0, 0, bmp.width, bmp.height)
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

    @Test fun wallpaperEngineDrawsFramesWhileVisible() {
        val service = Robolectric.setupService(DynWallpaperService::class.java)
        val bmp = Bitmap.createBitmap(64, 96, Bitmap.Config.ARGB_8888)
        // Two posted frames count as a running loop.
        val posted = CountDownLatch(2)
        val engine = service.onCreateEngine()
        engine.onSurfaceCreated(surfaceOn(bmp, posted))
        engine.onVisibilityChanged(true)
        // The frame loop runs on its own thread on Robolectric's clock, which moves as the main looper idles.
        repeat(250) { if (!posted.await(20, TimeUnit.MILLISECONDS)) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
        assertEquals(0, posted.count)
        engine.onVisibilityChanged(false)
        val pixels = IntArray(64 * 96).also { bmp.getPixels(it, 0, 64, 0, 0, 64, 96) }
        // A fresh ARGB_8888 bitmap is all zero, so any nonzero pixel was drawn.
        assertTrue(pixels.any { it != 0 })
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun aHigherWallpaperSpeedPlaysFaster() {
        val bmp = Bitmap.createBitmap(64, 96, Bitmap.Config.ARGB_8888)
        val holder = surfaceOn(bmp)
        val engine = Robolectric.setupService(DynWallpaperService::class.java).onCreateEngine().apply { onSurfaceCreated(holder) }
        // The engine reads the speed when it turns visible and draws one frame on a size change.
        val frameAt = { speed: Float ->
            WidgetThemes.setSpeed(app, speed)
            engine.onVisibilityChanged(true)
            engine.onSurfaceChanged(holder, 0, 64, 96)
            engine.onVisibilityChanged(false)
            IntArray(64 * 96).also { bmp.getPixels(it, 0, 64, 0, 0, 64, 96) }
        }
        val first = frameAt(1f)
        // One second of Robolectric time passes between the reference frame and the compared ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Sums the absolute differences of the three colour bytes at shifts 0, 8 and 16, leaving
        // alpha out; pixels 0xFF102030 and 0xFF102035 differ by 5.
        val moved = { a: IntArray -> a.indices.sumOf { i -> (0..16 step 8).sumOf { s -> abs((a[i] shr s and 255) - (first[i] shr s and 255)) } } }
        // At speed 3 the frame should have moved further from the reference than at 0.35.
        assertTrue(moved(frameAt(3f)) > moved(frameAt(0.35f)))
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun aNewPhotoUnderTheSameEffectIsNotShownTheOldPhotosFrames() {
        val spec = WidgetDyn.imageSpec(WidgetFrames.ImgEffect.SNOW)
        // Noise, so that the JPEG is over the 1 KB that a saved photo must reach.
        val photo = { seed: Long -> val r = java.util.Random(seed)
            assertTrue(WidgetThemes.saveUserImage(app, Bitmap.createBitmap(IntArray(200 * 100) { r.nextInt() or Color.BLACK }, 200, 100, Bitmap.Config.ARGB_8888))) }
        // Saves the first photo; frames are then built for it at 300×150.
        photo(1)
        assertNotNull(WidgetFrames.frameFiles(app, spec, 300, 150))
        assertNotNull(WidgetFrames.existingFiles(app, spec, 300, 150))
        // A later pick: the file's time moves on, as it does between two picks on a device.
        photo(2)
        // Moves the saved file's time 2 s forward, so it no longer matches the first photo's file
        // time.
        WidgetThemes.userImageFile(app).run { setLastModified(lastModified() + 2_000) }
        // Frames built for the first photo are not offered for the second.
        assertNull(WidgetFrames.existingFiles(app, spec, 300, 150))
    }

    @Test fun themeMediaCopiesAGifAndClearingTheAppSlotTakesTheOldUnslottedFile() {
        // Writes a file that starts with the GIF header under the name with no slot in it.
        File(app.filesDir, "appearance").apply { mkdirs() }.resolve("theme_media.gif").writeBytes("GIF89a".toByteArray())
        // Copying the APP slot to the WIDGET slot finds that file and reports it as a GIF.
        assertEquals(UserMedia.Kind.GIF, UserMedia.copyTo(app, UserMedia.Slot.APP, UserMedia.Slot.WIDGET))
        assertEquals(UserMedia.Kind.GIF, UserMedia.current(app, UserMedia.Slot.WIDGET)?.kind)
        UserMedia.clear(app, UserMedia.Slot.APP)
        // Clearing APP also removes that unslotted file, so APP has no media left.
        assertNull(UserMedia.current(app, UserMedia.Slot.APP))
    }
}
