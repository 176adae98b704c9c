/*
 * Records the day of the last timetable update in private SharedPreferences as
 * LocalDate.toString() text (yyyy-MM-dd). isDue is true whenever the stored text differs from
 * today's, including when nothing is stored yet. The marks counter is a Compose state that ties
 * markUpdated to recomposition.
 */
package top.bravebex.campus.alarm

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import java.time.LocalDate

/** 每日核对课表：当天还没更新过课表时提醒；导入成功后 [markUpdated] 记下当天。 */
object DailyTimetableCheck {
    private const val PREFS = "daily_timetable_check"
    private const val KEY = "updated_day"

    /** 每次记下更新都加一，让读 [isDue] 的界面重组。 */
    private val marks = mutableIntStateOf(0)

    fun markUpdated(ctx: Context) {
        // apply writes the preference asynchronously, but the in-memory value is updated at once,
        // so an isDue call right after sees the new day.
        prefs(ctx).edit().putString(KEY, LocalDate.now().toString()).apply()
        marks.intValue++
    }

    fun isDue(ctx: Context, today: LocalDate = LocalDate.now()): Boolean {
        marks.intValue // read, so a composable that asks recomposes after markUpdated
        return prefs(ctx).getString(KEY, null) != today.toString()
    }

    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
