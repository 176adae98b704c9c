/*
 * Follows one pointer on the color wheel from its first press until it lifts, passing each
 * position with the wheel parameters to colorWheelEmit, then calls onDone once before returning.
 */
package top.bravebex.campus.ui.me

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize

// 取色盘指针处理：awaitFirstDown 后，再用 `awaitPointerEvent().pressed` 循环跟踪同一指针到抬起才结束。
internal suspend fun AwaitPointerEventScope.colorWheelPointerInput(
    onDone: () -> Unit,
    density: Density,
    sat: Float,
    onPick: (hue: Float, saturation: Float) -> Unit,
    haptic: HapticFeedback,
    boxState: MutableState<IntSize>,
    ringW: Float,
    ringGrab: Float,
    lastBucketState: MutableIntState,
) {
    // requireUnconsumed = false lets a press already consumed by another handler still start
    // tracking.
    val first = awaitFirstDown(requireUnconsumed = false)
    first.consume()
    colorWheelEmit(density, sat, onPick, haptic, boxState, ringW, ringGrab, lastBucketState, first.position)
    while (true) {
        val event = awaitPointerEvent()
        // Only the first pointer's id is followed, so extra fingers in the same event are ignored.
        val change = event.changes.firstOrNull { it.id == first.id }
        if (change != null && change.pressed) {
            colorWheelEmit(density, sat, onPick, haptic, boxState, ringW, ringGrab, lastBucketState, change.position)
            change.consume()
        } else {
            // A missing change also ends tracking, the same as a lift.
            change?.consume()
            onDone()
            break
        }
    }
}
