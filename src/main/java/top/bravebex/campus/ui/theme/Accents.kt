/*
 * Applies an accent to a CampusPalette. paletteWithAccent resolves the spec into a hue and a tint,
 * either from a preset lookup or from the diy fields. It then rotates each semantic color with
 * rotateHue and blends the two background colors toward that hue with tintedBg. A default, blank
 * or unresolvable spec returns the base palette unchanged.
 */
package top.bravebex.campus.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import kotlin.math.abs

/**
 * Every preset has tint 0, so presets only rotate colors and leave the backgrounds as they are.
 * The default preset also has hue 0, so it changes nothing.
 */
val ACCENT_PRESETS: List<AccentPreset> = listOf(
    AccentPreset("default", "默认紫", 0f,   tint = 0f),
    AccentPreset("fog",     "雾蓝",   30f,  tint = 0f),
    AccentPreset("ocean",   "深海",  70f,  tint = 0f),
    AccentPreset("teal",    "松石",  110f, tint = 0f),
    AccentPreset("mint",    "薄荷",  145f, tint = 0f),
    AccentPreset("leaf",    "青叶",  175f, tint = 0f),
    AccentPreset("amber",   "琥珀",  205f, tint = 0f),
    AccentPreset("sunset",  "落日",  235f, tint = 0f),
    AccentPreset("rose",    "玫瑰",  265f, tint = 0f),
    AccentPreset("cherry",  "樱粉",  290f, tint = 0f),
    AccentPreset("indigo",  "靛青",  320f, tint = 0f),
    AccentPreset("graphite","石墨",  350f, tint = 0f),
)

fun accentPreset(id: String): AccentPreset? = ACCENT_PRESETS.firstOrNull { it.id == id }

/**
 * 色相旋转并保持亮度：
 *   1) 二分搜索 HSV value，使旋转后颜色的亮度与原色一致
 *   2) 若亮度差不小于 0.004，饱和度 ×0.85 后重试，最多 10 次
 */
fun rotateHue(color: Color, degrees: Float): Color {
    if (degrees == 0f) return color
    val hsv = FloatArray(3)
    android.graphics.Color.colorToHSV(color.toArgb(), hsv)
    // Adding 360 before the modulo keeps rotations down to -360 in range; for example, a hue of
    // 350 rotated by 30 gives 20.
    val newH = (hsv[0] + degrees + 360f) % 360f
    val alpha = (color.alpha * 255f).toInt()
    val originalL = color.luminance()

    var s = hsv[1]
    repeat(10) {
        // 二分搜索 value（固定 s）
        var l = 0f; var r = 1f
        // This is a bisection on value: a darker candidate raises the lower bound and any other
        // candidate lowers the upper bound, and 16 steps leave an interval of 2^-16.
        repeat(16) {
            val v = (l + r) / 2f
            val cand = Color(android.graphics.Color.HSVToColor(alpha, floatArrayOf(newH, s, v)))
            if (cand.luminance() < originalL) l = v else r = v
        }
        val c = Color(android.graphics.Color.HSVToColor(alpha, floatArrayOf(newH, s, (l + r) / 2f)))
        if (abs(c.luminance() - originalL) < 0.004f) return c
        // 亮度无法匹配时降低饱和度再试
        s *= 0.85f
    }

    // After ten failed attempts, the last reduced saturation is returned at full value without
    // matching the luminance.
    return Color(android.graphics.Color.HSVToColor(alpha, floatArrayOf(newH, s, 1f)))
}

/**
 * 背景色相偏移：按 amount 向目标色轻微混合
 */
fun tintedBg(bg: Color, hue: Float, amount: Float, dark: Boolean): Color {
    // A zero hue means no accent, so the background is kept even when the tint is positive.
    if (amount <= 0f || hue == 0f) return bg
    // 目标色：取 hue, 饱和度 0.35, 暗/亮模式 V 不同
    val targetS = 0.35f
    val targetV = if (dark) 0.22f else 0.97f
    val rgb = android.graphics.Color.HSVToColor(floatArrayOf(hue % 360f, targetS, targetV))
    val t = Color(rgb)
    // 混合比例：暗色 6%，亮色 4%，再乘以 amount
    val a = (if (dark) 0.06f else 0.04f) * amount.coerceIn(0f, 1f)
    return Color(
        red = bg.red + (t.red - bg.red) * a,
        green = bg.green + (t.green - bg.green) * a,
        blue = bg.blue + (t.blue - bg.blue) * a,
        alpha = bg.alpha,
    )
}

/**
 * 最终调色板 = 基础调色板 + rotateHue/tintedBg 应用。
 * default 返回基础调色板原值。
 */
fun paletteWithAccent(base: CampusPalette, spec: String): CampusPalette {
    // A luminance of 0.5 or below selects the dark-mode target value and mix ratio in tintedBg.
    val dark = base.bg.luminance() <= 0.5f  // 暗色背景取样
    if (spec == AccentSpec.DEFAULT || spec.isBlank()) return base

    val (h, tint) = when {
        // A diy spec without a numeric hue returns the base palette, and so do a preset spec with
        // an unknown id and a spec with neither prefix.
        AccentSpec.isDiy(spec) -> (AccentSpec.diyHue(spec) ?: return base) to AccentSpec.diyTint(spec)
        else -> {
            val pid = AccentSpec.presetId(spec) ?: return base
            val p = accentPreset(pid) ?: return base
            p.hue to p.tint
        }
    }

    return base.copy(
        // surfaces / bg
        bg = tintedBg(base.bg, h, tint, dark),
        bgSoft = tintedBg(base.bgSoft, h, tint, dark),
        // 全部语义色旋转
        violet = rotateHue(base.violet, h),
        magenta = rotateHue(base.magenta, h),
        cyan = rotateHue(base.cyan, h),
        amber = rotateHue(base.amber, h),
        red = rotateHue(base.red, h),
        green = rotateHue(base.green, h),
    )
}
