package top.bravebex.campus

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.bravebex.campus.school.SchoolRecordsCache

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class ShellTest {
    /**
     * Rule order 0 makes this run before the activity rule launches MainActivity, so its stored
     * state is already in place when the app starts.
     */
    @get:Rule(order = 0) val start = StartState(server = true)
    /** Tall, so performScrollTo never needs to scroll (see [mainActivityRule]). */
    @get:Rule(order = 1) val rule = mainActivityRule()

    @Test fun eachBottomTabShowsItsScreen() {
        // Today is the start tab, and "共 0 周" appears on it once it has loaded; waiting for it
        // first keeps the tab clicks from racing start-up.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("共 0 周", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Each pair is a tab label and a text that its screen shows; ending on 今日 also checks that
        // the start tab comes back after the others.
        for ((tab, mark) in listOf("课表" to "更新课表", "学习库" to "全网搜索", "外观" to "现在：", "我的" to "还没登录", "今日" to "共 0 周")) {
            // More than one node can carry the label text, so the last match is the one clicked.
            rule.onAllNodesWithText(tab).onLast().performClick()
            // Marks ending in "：" or "周" are only parts of longer texts, such as "现在：", so only
            // those are matched as substrings; the others must equal a whole node text.
            val sub = mark.endsWith("：") || mark.endsWith("周")
            rule.waitUntil(5_000) { rule.onAllNodesWithText(mark, substring = sub).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test fun meOpensTheImportFlowAndTheSelfCheck() {
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("教务导入").performScrollTo().performClick()
        rule.onNodeWithText("打开官方教务登录").assertExists()
        rule.onNodeWithText("← 返回").performClick()
        rule.onNodeWithText("打开官方教务登录").assertDoesNotExist()
        // The self-check result opens in a dialog that is closed with 关闭.
        rule.onNodeWithText("网络自检").performScrollTo().performClick()
        rule.onNodeWithText("关闭").assertIsDisplayed().performClick()
        rule.onNodeWithText("关闭").assertDoesNotExist()
    }

    @Test fun cachedRecordsShowOnTheGradePage() {
        // Credits 4 + 2 give "已修 6 学分"; the expected "平均绩点 3.50" is the plain mean of 4.0 and 3.0,
        // where a credit-weighted mean would be 3.67.
        val raw = """{"grades":{"tables":[{"headers":["课程名称","学分","绩点","成绩"],"rows":[["高等数学","4","4.0","95"],["英语","2","3.0","82"]]}]}}"""
        // Saved before navigating, so the grade page has the records in the cache when it opens.
        runBlocking { SchoolRecordsCache.save((rule.activity.application as CampusApplication).db, raw) }
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("成绩").performScrollTo().performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("平均绩点 3.50").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("已修 6 学分").assertExists()
        rule.onNodeWithText("高等数学", substring = true).assertExists()
    }

    @Test fun backTwiceWithinTwoSecondsExits() {
        // The dispatcher is invoked on the UI thread, where the activity's back callbacks run.
        val back = { rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() } }
        // The first frame starts the rule's recomposer and effects; the start-up frames settle before the 2 s.
        rule.mainClock.advanceTimeByFrame()
        rule.waitForIdle()
        // From here only this test moves the clock: a busy start-up otherwise pumps frames past the 2 s.
        rule.mainClock.autoAdvance = false
        back()
        // The press's state change is applied on one frame and the bubble composed on the next.
        repeat(2) { rule.mainClock.advanceTimeByFrame(); rule.waitForIdle() }
        rule.onNodeWithText("再按一次「返回」退出").assertIsDisplayed()
        // The first press only shows the bubble and keeps the activity open.
        assertFalse(rule.activity.isFinishing)
        // One second is still inside the 2 s window, so the next press counts as the second one.
        rule.mainClock.advanceTimeBy(1_000)
        back()
        rule.waitForIdle()
        assertTrue(rule.activity.isFinishing)
    }

    /** At Robolectric's default width: a text field in a dialog 400 dp wide never lets Compose go idle (README). */
    @Test fun importFlowSavesTheSchoolAccountFromItsDialog() {
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("教务导入").performScrollTo().performClick()
        // The third toggleable node in the import flow opens the account dialog; pressing 保存 with
        // both fields empty must be refused.
        rule.onAllNodes(isToggleable())[2].performClick()
        rule.onNodeWithText("保存").performClick()
        rule.onNodeWithText("请填写账号和密码").assertIsDisplayed()
        rule.onNode(hasSetTextAction() and hasText("学号 / 账号")).performTextInput("2023001")
        rule.onNode(hasSetTextAction() and hasText("密码")).performTextInput("p@ss")
        rule.onNodeWithText("保存").performClick()
        rule.onNodeWithText("已加密保存在本机；登录页会自动填好并提交").assertIsDisplayed()
        // After a save, the same toggle reads as on.
        rule.onAllNodes(isToggleable())[2].assertIsOn()
    }
}
