/*
 * Increments a shared Compose integer state in a loop, bumping once at once and then again after
 * each computed delay.
 */
package top.bravebex.campus.ui.today

import androidx.compose.runtime.MutableIntState
import java.time.LocalDateTime
import kotlinx.coroutines.delay
import top.bravebex.campus.domain.msToNextMinute

/** 每到整分钟将 tick 加一，触发重组。 */
internal suspend fun tickEveryMinute(tick: MutableIntState) {
    // Runs until its coroutine is cancelled during delay.
    while (true) {
        tick.intValue = tick.intValue + 1
        delay(LocalDateTime.now().msToNextMinute())
    }
}
