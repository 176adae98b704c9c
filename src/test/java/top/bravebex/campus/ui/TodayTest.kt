package top.bravebex.campus.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.DayOfWeek
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import top.bravebex.campus.StartState
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.bravebex.campus.CampusApplication
import top.bravebex.campus.MainActivity
import top.bravebex.campus.data.local.Course
import top.bravebex.campus.data.local.Meta
import top.bravebex.campus.data.local.PlanEvent
import top.bravebex.campus.data.local.Slot
import top.bravebex.campus.data.seed.Seed
import top.bravebex.campus.domain.META_SEMESTER_START
import top.bravebex.campus.school.SchoolRecordsCache

/** The Today tab and the day agenda, from MainActivity over a seeded database. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class TodayTest {
    @get:Rule(order = 0) val start = StartState(server = false)
    /**
     * Effects run on the test's main thread. By default the rule runs LaunchedEffect coroutines
     * unconfined, so a database Flow's emission was collected on the IO thread that read it and
     * written to Compose state from there, and now and then the agenda block lost that update (about
     * 1 run in 14 under load). On a device these coroutines run on the main thread.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val rule = createEmptyComposeRule(StandardTestDispatcher())
    private val app = ApplicationProvider.getApplicationContext<CampusApplication>()
    private val today = LocalDate.now()

    /** Seeds the database (week 1 starts this Monday), then opens the app on the Today tab. */
    private fun open(seed: suspend () -> Unit = {}) {
        runBlocking {
            app.seedJob?.join()
            app.db.dao().metaPut(Meta(META_SEMESTER_START, today.with(DayOfWeek.MONDAY).toString()))
            seed()
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("第 1 周")
    }

    /** A scenario left open keeps its composition, which later tests' changes to app-wide state would wake. */
    private var scenario: ActivityScenario<MainActivity>? = null
    @After fun close() { scenario?.close() }

    private fun waitFor(text: String, gone: Boolean = false) =
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() == gone }

    @Test fun todaysClassesInTimeOrderWithStatus() {
        // 00:00-00:00 is over all day, 00:00-23:59 runs all day: the status needs no fixed clock.
        open {
            val d = today.dayOfWeek.value
            Seed(
                listOf(Course(1, "英语", "王老师"), Course(2, "高数")),
                listOf(Slot(course_id = 1, day = d, start_node = 1, end_node = 2, weeks = setOf(1), room = "A101", start_time = "00:00", end_time = "23:59"),
                    Slot(course_id = 2, day = d, start_node = 1, end_node = 2, weeks = setOf(1), start_time = "00:00", end_time = "00:00")),
            ).writeTo(app.db)
        }
        rule.onNodeWithText("2 节课 · 0 项自习").assertIsDisplayed()
        rule.onNodeWithText("A101 · 王老师").assertIsDisplayed()
        val top = { t: String -> rule.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("高数") < top("英语"))
        assertTrue(top("已过") < top("正在"))
    }

    @Test fun examCardOpensTheExamPage() {
        val raw = """{"exams":{"arrays":[{"rows":[{"courseName":"线性代数","examTime":"${today.plusDays(1)} 09:00","room":"B202"}]}]}}"""
        open { SchoolRecordsCache.save(app.db, raw) }
        waitFor("明天考试")
        rule.onNodeWithText("明天考试").performClick()
        rule.onNodeWithText("‹ 返回").assertIsDisplayed()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("B202", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("B202", substring = true).assertIsDisplayed()
        rule.onNodeWithText("‹ 返回").performClick()
        waitFor("明天考试")
        rule.onNodeWithText("‹ 返回").assertDoesNotExist()
    }

    @Test fun addAnEntryInTheEditorAndSeeItInTheBlock() {
        open()
        rule.onNodeWithText("加一条日程，例如「16:00 交实验报告」").performClick()
        rule.onNodeWithText("＋ 新建日程").performClick()
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("交实验报告")
        rule.onNodeWithText("保存").performClick()
        waitFor("今天 · $today")
        rule.onNodeWithText("关闭").performClick()
        waitFor("1 项待办")
        rule.onNodeWithText("1 项待办").assertIsDisplayed()
        rule.onNodeWithText("交实验报告").assertIsDisplayed()
    }

    @Test fun toggleAndDeleteAnEntryInTheBlock() {
        open { app.db.dao().putPlan(PlanEvent(day = today.toString(), start = "16:00", title = "去图书馆")) }
        waitFor("1 项待办")
        rule.onNodeWithText("去图书馆").performClick()
        waitFor("0 项待办")
        rule.onNodeWithText("✕").performClick()
        waitFor("去图书馆", gone = true)
        rule.onNodeWithText("加一条日程，例如「16:00 交实验报告」").assertIsDisplayed()
    }

    @Test fun editorRefusesAnEmptyContent() {
        open()
        rule.onNodeWithText("全部 ›").performClick()
        rule.onNodeWithText("＋ 新建日程").performClick()
        rule.onNodeWithText("保存").performClick()
        rule.onNodeWithText("写一句内容吧").assertIsDisplayed()
    }
}
