package top.bravebex.campus

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isRoot
import campus.AndroidKeyStoreStub
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import top.bravebex.campus.net.Hosts
import top.bravebex.campus.net.Net
import top.bravebex.campus.net.SelfCheck
import java.io.File

/** The start command (tools/start.sh): launches MainActivity, prints the first screen's texts, saves it as a PNG. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /** Before the activity starts: the keystore stand-in, and the app pointed at the server stand-in if tools/start.sh gave one. */
    @get:Rule(order = 0) val standIns = object : ExternalResource() {
        override fun before() = AndroidKeyStoreStub.install()
    }

    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitForIdle()
        val texts = mutableListOf<String>()
        fun walk(n: androidx.compose.ui.semantics.SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            n.children.forEach(::walk)
        }
        // The shell's window, then any dialog over it (such as this version's notes).
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        println("== first screen ==")
        texts.forEach(::println)
        val view = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val out = File("target/first-screen.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${out.absolutePath}")
        // The app's own network self-check against the server it is pointed at.
        val base = Hosts.base(BuildConfig.API_BASE)
        println(SelfCheck.format(base, BuildConfig.VERSION_NAME, SelfCheck.run(base, Net.dial, null, SelfCheck.realHandshake)))
    }
}
