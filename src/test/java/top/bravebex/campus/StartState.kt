package top.bravebex.campus

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import top.bravebex.campus.data.remote.TokenStore
import top.bravebex.campus.net.Hosts
import top.bravebex.campus.net.LocalServer
import top.bravebex.campus.notice.NoticeRepo
import top.bravebex.campus.update.UpdateNotice

/**
 * Before MainActivity starts: this version's notes and, with [server], the stand-in's notices count as
 * seen, so no start-up dialog covers the screen, and nobody is logged in. With [server] the app talks
 * to the stand-in, otherwise to no server at all.
 */
class StartState(private val server: Boolean) : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        UpdateNotice.markInAppSeen(app)
        // The session is cached in memory, which outlives the test's app.
        TokenStore.clear(app)
        if (!server) return System.clearProperty(Hosts.PROPERTY).let {}
        LocalServer.base
        while (true) NoticeRepo.markSeen(app, (NoticeRepo.firstUnseen(app) ?: break).id)
    }

    override fun after() {
        // Runs what the test left on the main looper: Robolectric drops it between tests, and a
        // dropped Compose snapshot dispatch kept the next test's start from ever going idle.
        shadowOf(Looper.getMainLooper()).idle()
        System.clearProperty(Hosts.PROPERTY)
    }
}

/**
 * MainActivity's compose rule, with effects on the test's main thread as on a device. By default the
 * rule runs them unconfined, so after IO work the app's coroutines went on on the IO thread and wrote
 * Compose state from there, and now and then that update never showed. Such effects run only when the
 * rule pumps frames, which performScrollTo never does.
 */
@OptIn(ExperimentalTestApi::class)
fun mainActivityRule() = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
