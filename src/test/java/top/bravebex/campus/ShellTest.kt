package top.bravebex.campus

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule(order = 0) val start = StartState(server = false)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun bottomBarSwitchesTabs() {
        rule.onNodeWithText("课表").assertIsDisplayed().performClick()
        rule.onNodeWithText("更新课表").assertIsDisplayed()
    }

    @Test fun backTwiceWithinTwoSecondsExits() {
        val back = { rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() } }
        back()
        rule.onNodeWithText("再按一次「返回」退出").assertIsDisplayed()
        assertFalse(rule.activity.isFinishing)
        rule.mainClock.advanceTimeBy(1_000)
        back()
        rule.waitForIdle()
        assertTrue(rule.activity.isFinishing)
    }
}
