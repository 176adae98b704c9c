package top.bravebex.campus.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.bravebex.campus.CampusApplication
import top.bravebex.campus.MainActivity
import top.bravebex.campus.alarm.DailyTimetableCheck
import top.bravebex.campus.data.local.Course
import top.bravebex.campus.data.local.Meta
import top.bravebex.campus.data.local.Slot
import top.bravebex.campus.data.seed.Seed
import top.bravebex.campus.domain.META_SEMESTER_START
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

@RunWith(RobolectricTestRunner::class)
class ScheduleTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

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
            app.db.dao().metaPut(Meta(META_SEMESTER_START, monday.minusWeeks(1).toString()))
        }
        rule.onNodeWithText("课表").performClick()
        rule.onNodeWithText("第 2 周").assertIsDisplayed()
        rule.onNodeWithText("高等数学").assertIsDisplayed()
        rule.onNodeWithText("A101").assertIsDisplayed()
        rule.onNodeWithText("大学物理").assertDoesNotExist()
        rule.onNodeWithText("›").performClick()
        rule.onNodeWithText("大学物理").assertIsDisplayed()
        rule.onNodeWithText("高等数学").assertDoesNotExist()
    }

    @Test fun dailyBannerHidesOnceTheTimetableIsUpdated() {
        rule.onNodeWithText("今天还没核对课表").assertIsDisplayed()
        rule.runOnUiThread { DailyTimetableCheck.markUpdated(rule.activity) }
        rule.onNodeWithText("今天还没核对课表").assertDoesNotExist()
    }
}
