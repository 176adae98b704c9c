/*
 * Covers what MainActivity does on its own at start and on resume, plus crash reporting from a
 * worker thread. It uses only mainActivityRule, with the local server touched in the @Before. The
 * changelog test recreates the activity to check that a dismissal is remembered. The check test
 * resumes it with a token the server does not know. The crash test reads the server's crash list
 * after a thread dies.
 */
package top.bravebex.campus.ui

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.bravebex.campus.CampusApplication
import top.bravebex.campus.mainActivityRule
import top.bravebex.campus.data.remote.PlanApplier
import top.bravebex.campus.data.remote.TokenStore
import top.bravebex.campus.net.ApiUser
import top.bravebex.campus.net.LocalServer
import top.bravebex.campus.net.LoginResponse
import top.bravebex.campus.net.Net

/** What the shell does at start and on resume: the changelog dialog and the automatic timetable check. */
@RunWith(RobolectricTestRunner::class)
class ShellStartTest {
    @get:Rule val rule = mainActivityRule()

    @Before fun server() {
        LocalServer.base
    }

    @Test fun theChangelogShowsOncePerVersion() {
        rule.onNodeWithText("校园助手已更新到 3.4.48").assertExists()
        rule.onNodeWithText("知道了").performClick()
        // Recreating runs a fresh onCreate, so the dialog must stay hidden for the same version.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("校园助手已更新到 3.4.48").assertDoesNotExist()
    }

    @Test fun aFailedAutomaticCheckWritesItsLine() {
        val app = rule.activity.application as CampusApplication
        TokenStore.save(app, LoginResponse("no-such-token", user = ApiUser(name = "测试")))
        // Stepping back to STARTED and then to RESUMED runs a fresh resume, which starts the
        // automatic check.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        val line = { runBlocking { app.db.dao().metaGet(PlanApplier.META_AUTO_CHECK) } }
        rule.waitUntil(5_000) { line() != null }
        // The line itself serves as the failure message.
        assertTrue(line()!!, line()!!.startsWith("自动核对失败："))
    }

    @Test fun aCrashOnAWorkerThreadReachesTheServerWithItsStack() {
        rule.waitForIdle()
        // The exception is left uncaught on a thread named campus-worker; join waits up to 10 s
        // for the thread to end.
        Thread({ throw IllegalStateException("后台线程出错") }, "campus-worker").apply { start(); join(10_000) }
        val crashes = Net.dial.call("GET", "${LocalServer.base}/api/art/crash", emptyMap(), null).text
        for (part in listOf("\"version\":\"3.4.48\"", "\"thread\":\"campus-worker\"", "IllegalStateException: 后台线程出错")) {
            assertTrue(crashes, crashes.contains(part))
        }
    }
}
