/*
 * Drives the 课表 tab of MainActivity through five cases: week paging over seeded slots, the course
 * editor's save and its unit check, a refresh after an uploaded import, a teacher edit that must
 * keep the credits, and the daily check banner. Most data goes in directly through Seed and the
 * dao; only the refresh test goes through CampusApi against the local server. Every direct write
 * first joins app.seedJob, so it lands after the app's own seed. Grid and list contents follow the
 * database asynchronously, so the tests wait for a visible text before asserting.
 */
package top.bravebex.campus.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import top.bravebex.campus.data.remote.TokenStore
import top.bravebex.campus.net.ApiResult
import top.bravebex.campus.net.CampusApi
import top.bravebex.campus.net.LocalServer
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import top.bravebex.campus.StartState
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.bravebex.campus.CampusApplication
import top.bravebex.campus.mainActivityRule
import top.bravebex.campus.alarm.DailyTimetableCheck
import top.bravebex.campus.data.local.Course
import top.bravebex.campus.data.local.EamsLocalImport
import top.bravebex.campus.data.local.Meta
import top.bravebex.campus.data.local.Slot
import top.bravebex.campus.data.seed.Seed
import top.bravebex.campus.domain.META_SEMESTER_START
import top.bravebex.campus.school.SchoolRegistry
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class ScheduleTest {
    /**
     * Order 0 sets up the server-backed start state before the activity rule launches
     * MainActivity.
     */
    @get:Rule(order = 0) val start = StartState(server = true)
    /** Tall, so performScrollTo never needs to scroll (see [mainActivityRule]). */
    @get:Rule(order = 1) val rule = mainActivityRule()

    /**
     * One course sits only in week 2 and the other only in week 3, so each week page shows exactly
     * one of them.
     */
    @Test fun weekGridShowsCoursesOfTheChosenWeek() {
        val app = rule.activity.application as CampusApplication
        runBlocking {
            app.seedJob?.join()
            Seed(
                listOf(Course(1, "高等数学", "王老师"), Course(2, "大学物理")),
                listOf(
                    Slot(course_id = 1, day = 2, start_node = 1, end_node = 2, weeks = setOf(2), room = "A101"),
                    Slot(course_id = 2, day = 4, start_node = 3, end_node = 4, weeks = setOf(3)),
                ),
            ).writeTo(app.db)
            // This week is week 2.
            val monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            // The semester starts the Monday before this week's, so this week counts as week 2 and
            // › leads to week 3; on a Monday, previousOrSame keeps that same day.
            app.db.dao().metaPut(Meta(META_SEMESTER_START, monday.minusWeeks(1).toString()))
        }
        rule.onNodeWithText("课表").performClick()
        // The grid fills from the database after the tab opens; the room text shows that it has.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("A101").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("第 2 周").assertIsDisplayed()
        rule.onNodeWithText("高等数学").assertIsDisplayed()
        rule.onNodeWithText("A101").assertIsDisplayed()
        rule.onNodeWithText("大学物理").assertDoesNotExist()
        rule.onNodeWithText("›").performClick()
        rule.onNodeWithText("大学物理").performScrollTo().assertIsDisplayed()
        rule.onNodeWithText("高等数学").assertDoesNotExist()
    }

    /**
     * Opens the add-course form and types a name, then clicks the single node reading 1, which the
     * save test shows leads to the week set {1}.
     */
    private fun openEditorForm() {
        rule.onNodeWithText("课表").performClick()
        rule.onNodeWithText("添加").performClick()
        rule.onNodeWithText("添加课程").performClick()
        rule.onNodeWithText("名称").performTextInput("线性代数")
        rule.onNodeWithText("1").performScrollTo().performClick()
    }

    @Test fun editorSavesACourseThatShowsInTheGrid() {
        openEditorForm()
        rule.onNodeWithText("开始节").performTextInput("3")
        rule.onNodeWithText("结束节").performTextInput("4")
        rule.onNodeWithText("保存").performScrollTo().performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("已保存").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("关闭").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("线性代数").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("线性代数").assertIsDisplayed()
        // single() fails on zero or several slots, so the save wrote exactly one.
        val slot = runBlocking { (rule.activity.application as CampusApplication).db.dao().slotsOnce() }.single()
        // Checks start unit 3, end unit 4 and week set {1} in one comparison.
        assertEquals(listOf(3, 4, setOf(1)), listOf(slot.start_node, slot.end_node, slot.weeks))
    }

    @Test fun editorRefusesAnEndUnitBeforeTheStart() {
        openEditorForm()
        rule.onNodeWithText("开始节").performTextInput("4")
        rule.onNodeWithText("结束节").performTextInput("3")
        rule.onNodeWithText("保存").performScrollTo().performClick()
        // The form shows the error and, as the next line checks, writes no slot.
        rule.onNodeWithText("结束节次不能早于开始节次").assertIsDisplayed()
        assertTrue(runBlocking { (rule.activity.application as CampusApplication).db.dao().slotsOnce() }.isEmpty())
    }

    @Test fun refreshAfterAnUploadedImportShowsEachClassOnce() {
        LocalServer.base
        val app = rule.activity.application as CampusApplication
        // Two activities with 3 and 1 credits, so the imported courses sum to 4 credits.
        val raw = """{"studentTableVms":[{"activities":[
            {"courseName":"数据结构","teachers":["赵老师"],"weekday":1,"startUnit":1,"endUnit":2,"weekIndexes":[1],"credits":3,"courseType":"必修课"},
            {"courseName":"体育","teachers":["李老师"],"weekday":3,"startUnit":3,"endUnit":4,"weekIndexes":[1],"credits":1,"courseType":"选修课"}]}]}"""
        runBlocking {
            app.seedJob?.join()
            val api = CampusApi()
            val login = (api.login("refresher", "pw") as ApiResult.Ok).value
            TokenStore.save(app, login)
            // The import and the upload that the import flow's consent runs.
            api.syncTimetable(app, app.db, EamsLocalImport.importRaw(app.db, SchoolRegistry.cupk, raw, keepManual = true).second)
            // Adds a third course for this user on the server, so the refresh expects 3 courses
            // while the credit total stays at 4.
            api.libraryPick(login.token, "线性代数")
        }
        rule.onNodeWithText("课表").performClick()
        rule.onNodeWithText("刷新").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("已刷新", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("已刷新：3 门课 · 3 项任务").assertIsDisplayed()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("3 门 · 4 学分", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Importing again after the refresh still shows each class once.
        runBlocking { EamsLocalImport.importRaw(app.db, SchoolRegistry.cupk, raw, keepManual = true) }
        // After the second import the line must read 2 courses and still 4 credits.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("2 门 · 4 学分", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Seeds one eams course with 1.0 credit and category 选修课, edits only its teacher, and expects
     * credit and category unchanged in the detail view.
     */
    @Test fun editingATeacherKeepsTheCoursesCredits() {
        val app = rule.activity.application as CampusApplication
        runBlocking {
            app.seedJob?.join()
            Seed(
                listOf(Course(1, "体育", "李老师", 1.0, "选修课", "eams")),
                listOf(Slot(course_id = 1, day = 3, start_node = 3, end_node = 4, weeks = setOf(1), source = "eams")),
            ).writeTo(app.db)
        }
        rule.onNodeWithText("课表").performClick()
        rule.onNodeWithText("添加").performClick()
        // The slot appears in the 添加 list under its unit range; clicking it opens that slot in the
        // editor.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("第 3-4 节", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("第 3-4 节", substring = true).performClick()
        // Picks the text field that holds the old teacher name and replaces its whole content.
        rule.onNode(hasSetTextAction() and hasText("李老师")).performTextReplacement("王老师")
        rule.onNodeWithText("保存").performScrollTo().performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("已保存").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("关闭").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("王老师", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("体育").performClick()
        rule.onNodeWithText("教师：王老师").assertIsDisplayed()
        rule.onNodeWithText("学分：1.0").assertIsDisplayed()
        rule.onNodeWithText("类别：选修课").assertIsDisplayed()
    }

    @Test fun dailyBannerHidesOnceTheTimetableIsUpdated() {
        rule.onNodeWithText("今天还没核对课表").assertIsDisplayed()
        // markUpdated runs on the UI thread; the banner must then disappear within 5 s without
        // relaunching the activity.
        rule.runOnUiThread { DailyTimetableCheck.markUpdated(rule.activity) }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("今天还没核对课表").fetchSemanticsNodes().isEmpty() }
    }
}
