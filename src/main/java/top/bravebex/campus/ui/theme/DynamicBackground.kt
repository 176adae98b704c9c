/*
 * Draws animated wallpapers by sending a wall-clock time in seconds to DynPainter on every emitted
 * frame, and it also stores these wallpapers as prefixed spec strings and reads them back.
 * rememberDynTime runs a frame loop that measures the spacing between frames and switches its emit
 * interval between about 16 ms and 33 ms. Both backgrounds read that time, so each emitted frame
 * redraws their Canvas. The photo variant scales and pans a static bitmap, then may draw
 * DynPainter particles over it. Presets are every Kind paired with every tint, and a search
 * filters them by keyword.
 */
package top.bravebex.campus.ui.theme

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import top.bravebex.campus.widget.DynPainter
import top.bravebex.campus.widget.WidgetFrames
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * 动态 / 动画壁纸。串起逐帧渲染器 [DynPainter]，并用 Compose 的
 * withFrameNanos 把时间喂给它实现动起来：逐帧据墙钟算 t（平滑、不随帧率而快慢）。
 *
 * 节流：系统掉帧时【降帧】兜底 —— 掉帧多了就把帧间隔放宽（60→30fps），恢复
 * 稳定后再升回 60fps；t 永远按真实墙钟算，降帧只是少画几次，动画速度不变。
 */
private const val FRAME_MS = 0L

/** 逐帧时间 + 自适应降帧。 */
@Composable
private fun rememberDynTime(vararg keys: Any?): Float {
    // This state is remembered without keys, so a restart keeps the old t until the new loop first
    // emits, about one interval after its first frame.
    val t = remember { mutableFloatStateOf(0f) }

    // Changing any key cancels this loop and starts a new one, which resets the start time so t
    // counts from zero again.
    LaunchedEffect(*keys) {
        var start = -1L
        var lastEmit = -1L
        var intervalNs = 16_000_000L // 目标 ~60fps；掉帧时放宽到 ~30fps
        var jankRun = 0
        var okRun = 0
        while (true) {
            withFrameNanos { now ->
                if (start < 0) {
                    start = now
                    lastEmit = now
                }
                // The gap is measured from the last emitted frame, not the previous frame. At
                // 60fps with a 16 ms interval, a frame counts as janky only when more than 25 ms
                // have passed since the last emit.
                val gap = now - lastEmit
                // 一帧间隔明显超过目标 → 算掉帧；累计到 20 → 降到 30fps
                if (gap > intervalNs + 9_000_000L) {
                    jankRun++
                    okRun = 0
                } else {
                    // Each good frame undoes one janky frame, so it takes a net surplus of 20
                    // janky frames to drop the rate.
                    okRun++
                    if (jankRun > 0) jankRun--
                }
                if (jankRun >= 20 && intervalNs < 33_000_000L) {
                    intervalNs = 33_000_000L // 掉到 30fps
                    jankRun = 0
                }
                // Any janky frame resets okRun, so the rate goes back up only after 150 good
                // frames in a row, about 2.5 s at 60Hz.
                if (okRun >= 150 && intervalNs > 16_000_000L) {
                    intervalNs = 16_000_000L // 稳定 → 升回 60fps
                    okRun = 0
                }
                if (now - lastEmit >= intervalNs) {
                    lastEmit = now
                    // t is measured from the first frame, so when frames are skipped the animation
                    // draws less often but does not slow down.
                    t.floatValue = (now - start) / 1_000_000_000f
                }
            }
        }
    }
    // Reading the state here subscribes the calling composable, so each emit triggers a redraw.
    return t.floatValue
}

/** 预设动态背景：DynPainter 逐帧渲染 + 自适应降帧。 */
@Composable
fun DynamicBackground(kind: DynPainter.Kind, accent: Color, modifier: Modifier = Modifier) {
    // Only kind and accent restart the clock.
    val t = rememberDynTime(kind, accent)
    val acc = accent.toArgb()
    Canvas(modifier.fillMaxSize()) {
        drawIntoCanvas { canvas ->
            DynPainter.frame(
                canvas.nativeCanvas, kind, t, size.width, size.height, acc
            )
        }
    }
}

/** 动态动画：anim:<kind id>:<accent hex> */
const val ANIM_PREFIX = "anim:"

/** 动态照片：animphoto:<effect id> */
const val ANIMPHOTO_PREFIX = "animphoto:"

/** 动态动画可选的色基：(名称, 颜色, 搜索用关键词)。 */
val DYN_TINTS: List<DynTint> = listOf(
    DynTint("紫", 0xFFA06BFF.toInt(), "紫 梦幻 夜空"),
    DynTint("青", 0xFF39D3C0.toInt(), "青 薄荷 清爽"),
    DynTint("粉", 0xFFFF7BC0.toInt(), "粉 少女 浪漫"),
    DynTint("橙", 0xFFFF9A5A.toInt(), "橙 暖 夕阳"),
    DynTint("蓝", 0xFF6FA8FF.toInt(), "蓝 海 冷"),
    DynTint("绿", 0xFF7BD88F.toInt(), "绿 自然 森林"),
)

/** 每种动态动画 × 每种色基 = 一个动态背景预设，可搜索。 */
val DYN_PRESETS: List<DynPreset> = DynPainter.Kind.entries.flatMap { kind ->
    DYN_TINTS.map { tint ->
        DynPreset("${kind.id}.${tint.label}", kind, tint)
    }
}

/**
 * An accent of 0xFFA06BFF is written as "ffa06bff", so a spec looks like anim:<kind id>:ffa06bff.
 */
fun animSpec(kind: DynPainter.Kind, accent: Color): String =
    "$ANIM_PREFIX${kind.id}:${Integer.toHexString(accent.toArgb())}"

/** 解析 anim:kind:accent → (kind, 色基) */
fun parseAnim(spec: String): Pair<DynPainter.Kind, Int>? {
    if (!spec.startsWith(ANIM_PREFIX)) return null
    val parts = spec.removePrefix(ANIM_PREFIX).split(":")
    // Returns null when the kind part is missing or Kind.of does not recognise it.
    val kind = DynPainter.Kind.of(parts.getOrNull(0) ?: "") ?: return null
    // The hex is parsed as a Long because values such as ffa06bff are too large for Int, then
    // truncated to ARGB bits. A missing or unparsable accent falls back to the purple tint.
    val accent = parts.getOrNull(1)?.toLongOrNull(16)?.toInt() ?: 0xFFA06BFF.toInt()
    return kind to accent
}

// ── 动态动画的一句话说明 ──
val DynPainter.Kind.hint: String
    get() = when (this) {
        DynPainter.Kind.AURORA -> "缓慢流动的彩带"
        DynPainter.Kind.STARS -> "星星在闪，银河在漂"
        DynPainter.Kind.BREATHE -> "光晕一起一伏"
        DynPainter.Kind.PETALS -> "花瓣往下飘"
        DynPainter.Kind.SNOW -> "细雪缓缓落下"
        DynPainter.Kind.RAIN -> "斜雨，带风的斜度"
        DynPainter.Kind.FIREFLIES -> "夏天夜里的光点"
        DynPainter.Kind.WAVES -> "一层层推上来的潮"
        DynPainter.Kind.BOKEH -> "虚化的暖色光斑"
        DynPainter.Kind.NEBULA -> "慢慢翻涌的星云"
        DynPainter.Kind.BUBBLES -> "气泡往上升"
        DynPainter.Kind.MATRIX -> "往下掉的绿字流"
        DynPainter.Kind.SILK -> "丝带一样慢慢流动"
        DynPainter.Kind.DUSK -> "暮色在天边呼吸"
        DynPainter.Kind.RIPPLES -> "一圈圈推开的水波"
    }

fun animPhotoSpec(effect: WidgetFrames.ImgEffect): String = ANIMPHOTO_PREFIX + effect.id

fun parseAnimPhoto(spec: String): WidgetFrames.ImgEffect? {
    if (!spec.startsWith(ANIMPHOTO_PREFIX)) return null
    // Yields whatever ImgEffect.of returns for the remaining id.
    return WidgetFrames.ImgEffect.of(spec.removePrefix(ANIMPHOTO_PREFIX))
}

/**
 * 动态照片背景：逐帧平移 / 呼吸缩放照片 + 画粒子氛围。照片本体 [bitmap] 是静态位图，
 * 真正"动"的是这层画布变换。
 */
@Composable
fun DynamicPhotoBackground(
    bitmap: ImageBitmap,
    effect: WidgetFrames.ImgEffect,
    accent: Color,
    modifier: Modifier = Modifier
) {
    // The accent is not a key, so changing the tint keeps the clock running.
    val t = rememberDynTime(bitmap, effect)
    val acc = accent.toArgb()
    Canvas(modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        if (w <= 0f || h <= 0f) return@Canvas
        val tw = 3.2f
        // One breathing cycle lasts 3.2 s.
        val ph = t / tw * 2f * PI.toFloat()
        // The scale breathes between 1.00 and 1.06.
        val breathe = 1.03f + sin(ph) * 0.03f
        // Cover scaling uses the larger ratio, so the image fills both axes. For example, a
        // 1080×1920 canvas with a 1000×1000 bitmap gives max(1.08, 1.92) = 1.92.
        val base = maxOf(w / bitmap.width, h / bitmap.height) * breathe
        val dw = bitmap.width * base
        val dh = bitmap.height * base
        // The image is centred, then drifts on slower phases by up to 1.2% of the width and 1.0%
        // of the height.
        val dx = (w - dw) / 2f + sin(ph * 0.7f) * w * 0.012f
        val dy = (h - dh) / 2f + cos(ph * 0.9f) * h * 0.010f
        drawImage(
            bitmap,
            srcOffset = IntOffset.Zero,
            srcSize = IntSize(bitmap.width, bitmap.height),
            dstOffset = IntOffset(dx.toInt(), dy.toInt()),
            dstSize = IntSize(dw.toInt(), dh.toInt()),
            filterQuality = FilterQuality.Low,
        )
        if (effect != WidgetFrames.ImgEffect.DRIFT) {
            // The DRIFT arm is listed only to keep the when exhaustive, because the surrounding
            // check already excludes it.
            val kind = when (effect) {
                WidgetFrames.ImgEffect.PETALS -> DynPainter.Kind.PETALS
                WidgetFrames.ImgEffect.SNOW -> DynPainter.Kind.SNOW
                WidgetFrames.ImgEffect.BOKEH -> DynPainter.Kind.BOKEH
                WidgetFrames.ImgEffect.STARS -> DynPainter.Kind.STARS
                WidgetFrames.ImgEffect.FIREFLIES -> DynPainter.Kind.FIREFLIES
                WidgetFrames.ImgEffect.BUBBLES -> DynPainter.Kind.BUBBLES
                WidgetFrames.ImgEffect.DRIFT -> DynPainter.Kind.PETALS
            }
            drawIntoCanvas { canvas ->
                DynPainter.particles(canvas.nativeCanvas, kind, t, w, h, acc, 0.6f)
            }
        }
    }
}

/** 搜索动态背景预设：按空格分词，每个词都出现在预设的关键词里才算命中（不分大小写）。 */
fun dynPresetsMatching(q: String): List<DynPreset> {
    val s = q.trim()
    if (s.isEmpty()) return DYN_PRESETS
    // Blank pieces are dropped so that repeated spaces do not add empty terms.
    val terms = s.split(' ').filter { it.isNotBlank() }
    // Every term must appear as a substring. For example, "紫 夜空" matches only presets whose
    // haystack contains both words.
    return DYN_PRESETS.filter { p -> terms.all { p.haystack.contains(it, ignoreCase = true) } }
}
