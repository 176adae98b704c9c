package top.bravebex.campus.ui.me

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import top.bravebex.campus.ui.theme.C
import top.bravebex.campus.ui.theme.DARK_PALETTE
import top.bravebex.campus.ui.theme.rotateHue

/**
 * 触点 → (色相, 饱和度)。色相是绕圆心的角度；外圈色环（宽 [ringW] dp，内侧再放宽 [ringGrab] dp）只改色相、
 * 饱和度保持 [sat]；圈内按离圆心的距离给饱和度。色相每跨 15° 震一下。
 */
internal fun colorWheelEmit(
    density: Density,
    sat: Float,
    onPick: (hue: Float, saturation: Float) -> Unit,
    haptic: HapticFeedback,
    boxState: MutableState<IntSize>,
    ringW: Float,
    ringGrab: Float,
    lastBucketState: MutableIntState,
    position: Offset,
) {
    val box = boxState.value
    if (box.width == 0 || box.height == 0) return
    val d = position - Offset(box.width / 2f, box.height / 2f)
    val inner = min(box.width, box.height) / 2f - with(density) { ringW.dp.toPx() }
    val hue = (Math.toDegrees(atan2(d.y, d.x).toDouble()).toFloat() + 360f) % 360f
    val onRing = d.getDistance() >= inner - with(density) { ringGrab.dp.toPx() }
    val s = if (onRing) sat else (d.getDistance() / inner).coerceIn(0f, 1f)
    val bucket = (hue / 15f).toInt()
    if (bucket != lastBucketState.intValue) {
        lastBucketState.intValue = bucket
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    }
    onPick(hue, s)
}

/** DIY 强调色取色盘：外圈色环是旋转后的强调色，圈内越靠外背景带色越多；松手时 [onDone]。 */
@Composable
internal fun ColorWheel(hue: Float, sat: Float, onPick: (Float, Float) -> Unit, onDone: () -> Unit, modifier: Modifier = Modifier) {
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    val box = remember { mutableStateOf(IntSize.Zero) }
    val lastBucket = remember { mutableIntStateOf(-1) }
    val curSat by rememberUpdatedState(sat)
    val pick by rememberUpdatedState(onPick)
    val done by rememberUpdatedState(onDone)
    val ringW = 18f
    val hues = remember { (0..12).map { rotateHue(DARK_PALETTE.violet, it * 30f) } }
    Canvas(
        modifier
            .size(168.dp)
            .onSizeChanged { box.value = it }
            .pointerInput(Unit) {
                awaitEachGesture {
                    colorWheelPointerInput(done, density, curSat, pick, haptic, box, ringW, 10f, lastBucket)
                }
            }
    ) {
        val ringPx = ringW.dp.toPx()
        val r = size.minDimension / 2f
        val inner = r - ringPx
        drawCircle(Brush.sweepGradient(hues), radius = r - ringPx / 2f, style = Stroke(ringPx))
        drawCircle(Brush.sweepGradient(hues.map { it.copy(alpha = 0.5f) }), radius = inner - 2.dp.toPx())
        drawCircle(Brush.radialGradient(listOf(C.bg, Color.Transparent), radius = inner), radius = inner - 2.dp.toPx())
        val a = Math.toRadians(hue.toDouble())
        val at = center + Offset(cos(a).toFloat(), sin(a).toFloat()) * (sat * inner)
        drawCircle(Color.White, 7.dp.toPx(), at, style = Stroke(2.dp.toPx()))
    }
}
