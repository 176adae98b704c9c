/*
 * Wraps screen content so back exits only on a second press within two seconds; one armed flag
 * drives the back handler, a keyed reset timer and a hint drawn over the content.
 */
package top.bravebex.campus

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import top.bravebex.campus.ui.theme.C

// 返回保护：首次返回(armed=false)不退出，只浮出"再按一次退出"并置armed；
// 2 秒内再触发才执行 onExit；超时 armed 复位回到安全态。
const val EXIT_ARMED_MS = 2_000L

@Composable
fun ExitConfirmation(onExit: () -> Unit, content: @Composable () -> Unit) {
    // Starts false, so the first back press never exits.
    var armed by remember { mutableStateOf(false) }

    // 返回：未 armed → 置 armed(不退出)；已 armed(2s 内) → 调 onExit 真退出
    BackHandler(onBack = { if (armed) onExit() else armed = true })

    // armed 变 true 时启 2s 定时，到期复位 armed=false
    LaunchedEffect(armed) {
        // The effect restarts on every change of armed; on the false pass it does nothing.
        if (armed) {
            delay(EXIT_ARMED_MS)
            // Clearing the flag also hides the hint, so the next press arms again instead of
            // exiting.
            armed = false
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // Drawn first, so the hint sits above it.
        content()
        // armed 时浮出"再按一次退出"气泡，自动复位即自动隐藏
        if (armed) {
            // Outer padding lifts the bubble 96dp off the bottom; inner padding spaces the text
            // from its rounded background.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 96.dp)
                    .background(C.cardHi, RoundedCornerShape(20.dp))
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            ) {
                Text(text = "再按一次「返回」退出", color = C.txt2, fontSize = 12.sp)
            }
        }
    }
}
