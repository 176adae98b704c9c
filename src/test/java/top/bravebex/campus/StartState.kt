package top.bravebex.campus

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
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
