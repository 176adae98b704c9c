/*
 * Drives the running MainActivity with Compose test rules, while side calls go to the local server
 * through CampusApi and Net.dial. StartState is ordered ahead of the activity rule. setUp then
 * waits for the app's seed job and clears the stored token, so every test starts signed out on a
 * seeded database. Tests that need a session use signIn, which stores the token directly instead
 * of going through the login form. Server replies and database Flows reach the screen
 * asynchronously, so checks poll the semantics tree through waitFor rather than asserting at once.
 */
package top.bravebex.campus.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import top.bravebex.campus.StartState
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import campus.CampusStub
import top.bravebex.campus.BuildConfig
import top.bravebex.campus.CampusApplication
import top.bravebex.campus.mainActivityRule
import top.bravebex.campus.data.local.Course
import top.bravebex.campus.data.local.PlanEvent
import top.bravebex.campus.data.local.Slot
import top.bravebex.campus.data.remote.TokenStore
import top.bravebex.campus.data.seed.Seed
import top.bravebex.campus.net.ApiResult
import top.bravebex.campus.net.CampusApi
import top.bravebex.campus.net.Hosts
import top.bravebex.campus.net.LocalServer
import top.bravebex.campus.net.Net

/** The Me tab, login and onboarding, the Board and feedback, from MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class MeTest {
    /**
     * Order 0 makes this rule wrap the activity rule, so the server-backed start state is in place
     * before MainActivity launches.
     */
    @get:Rule(order = 0) val start = StartState(server = true)
    /**
     * Unconfined, the onboarding poll went on on the IO thread that answered it, writing Compose state
     * and closing the overlay from there: the likely source of the one "multithreaded access to
     * SnapshotStateObserver" failure (see [mainActivityRule]).
     */
    @get:Rule(order = 1) val rule = mainActivityRule()
    private val api = CampusApi()
    private lateinit var app: CampusApplication

    @Before fun setUp() {
        LocalServer.base
        app = rule.activity.application as CampusApplication
        // seedJob may be null; when it is not, the test waits for it so that its own reads and
        // writes come after the seed.
        runBlocking { app.seedJob?.join() }
        // Removes any token an earlier test saved, since each test expects to start signed out.
        TokenStore.clear(app)
    }

    /**
     * Logs in with password "pw" and saves the whole response, so the UI finds a session without
     * the login form; the cast throws if the server answers with an error.
     */
    private fun signIn(user: String): String = runBlocking {
        (api.login(user, "pw") as ApiResult.Ok).value.also { TokenStore.save(app, it) }.token
    }

    /**
     * Polls for up to 10 s until at least one node has the text; substring = true matches lines
     * whose counts or times vary.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun openMe() = rule.onNodeWithText("我的").performClick()

    @Test fun logInOnboardToReadyAndThePlansCoursesShow() {
        runBlocking {
            val t = (api.login("20239001", "pw") as ApiResult.Ok).value.token
            // One course on weekday 1, units 1 to 2, week 1; it is what the 课表 tab must show
            // later.
            Net.dial.call("POST", "${LocalServer.base}/api/timetable", mapOf("Authorization" to "Bearer $t"),
                """[{"courseName":"线性代数","weekday":1,"startUnit":1,"endUnit":2,"weekIndexes":[1]}]""")
        }
        openMe()
        rule.onNodeWithText("登录").performClick()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("20239001")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("pw")
        // Once the form is open, two nodes read 登录; the last one submits.
        rule.onAllNodesWithText("登录").onLast().performClick()
        waitFor("选几个学习模块")
        rule.onNodeWithText("英语积累").performClick()
        rule.onNodeWithText("下一步").performClick()
        waitFor("正在为你准备课表和计划")
        // The preparing overlay can outlast waitFor's 10 s, so this waits up to 20 s for its hint
        // to disappear.
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("这期间可以退出 App", substring = true)).fetchSemanticsNodes().isEmpty() }
        waitFor("学号 20239001")
        waitFor("数据来源：云端计划")
        rule.onNodeWithText("课表").performClick()
        waitFor("线性代数")
        assertEquals(3, runBlocking { app.db.dao().count("task") })
    }

    @Test fun logoutClearsTheSessionAndMeShowsLogin() {
        val token = signIn("20239002")
        openMe()
        waitFor("学号 20239002")
        rule.onNodeWithText("退出登录").performClick()
        rule.onAllNodesWithText("退出登录").onLast().performClick()
        waitFor("还没登录")
        // The click fails when no such node exists, so it also checks that the login entry is
        // back.
        rule.onNodeWithText("登录").performClick()
        assertNull(TokenStore.token(app))
        // The old token now gets 401 from the server, so logout ended the session there as well,
        // not only in TokenStore.
        assertEquals(401, (runBlocking { api.plan(token) } as ApiResult.Err).code)
    }

    @Test fun syncNowUpdatesTheLastSyncLine() {
        signIn("syncnow")
        openMe()
        // The check on resume may sync first; the counts only come from 立即同步.
        rule.onNodeWithText("立即同步").performClick()
        // This user never uploaded a timetable, so the refresh reports 0 courses.
        waitFor("已刷新：0 门课", substring = true)
        waitFor("最近更新 ", substring = true)
    }

    @Test fun boardShowsCountsFromTheDatabase() {
        val today = LocalDate.now().toString()
        runBlocking {
            Seed(listOf(Course(1, "高等数学"), Course(2, "大学物理")), listOf(Slot(course_id = 1, day = 1, start_node = 1, end_node = 2, weeks = setOf(1)))).writeTo(app.db)
            // One finished entry out of the two dated today gives 1/2 and the 共 2 条，完成 1 条 line.
            app.db.dao().putPlan(PlanEvent(day = today, start = "08:00", title = "早读", done = 1))
            app.db.dao().putPlan(PlanEvent(day = today, start = "16:00", title = "交报告"))
        }
        openMe()
        rule.onNodeWithText("看板").performClick()
        rule.onNode(hasText("课程") and hasText("2")).assertExists()
        rule.onNode(hasText("日程完成") and hasText("1/2")).assertExists()
        rule.onNodeWithText("近 14 天日程").assertExists()
        rule.onNodeWithText("共 2 条，完成 1 条", substring = true).assertExists()
    }

    @Test fun feedbackSentShowsInMyList() {
        signIn("feedbacker")
        openMe()
        rule.onNodeWithText("反馈").performClick()
        waitFor("还没有。")
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("课表页能不能加夜间模式")
        rule.onNodeWithText("发送").performClick()
        waitFor("已收到，这是你的第 1 条反馈", substring = true)
        waitFor("已收到 · ", substring = true)
        rule.onNodeWithText("课表页能不能加夜间模式").assertExists()
    }

    @Test fun checkUpdateAgainstTheInstalledReleaseSaysUpToDate() {
        // Port 0 lets the system pick a free port; the stub reports the installed version code and
        // name, so nothing newer is found.
        val stub = CampusStub.start(0, BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME)
        System.setProperty(Hosts.PROPERTY, "http://127.0.0.1:${stub.address.port}")
        openMe()
        rule.onNodeWithText("检查更新").performClick()
        waitFor("已是最新版本 ${BuildConfig.VERSION_NAME}")
    }
}
