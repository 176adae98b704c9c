package top.bravebex.campus.ui.theme

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import top.bravebex.campus.widget.TodayWidgetProvider

/**
 * 应用内文字/图标取色。与 [AppearanceStore] 共用 prefs 文件，键为 `text_tint`（桌面为 `widget_text_tint`）：
 *  - `auto`        ：默认，不覆盖文字色
 *  - 其他 `#RRGGBB`：覆盖主要文字；强调文字和弱化文字在同色相下派生三档层级
 */
object TextTint {

    /** 默认 / 跟随主题 */
    const val AUTO = "auto"

    /** 预设取色（hex 串 → 中文标签） */
    val options: List<Pair<String, String>> = listOf(
        AUTO to "默认",
        "#000000" to "黑",
        "#1F1F1F" to "深灰",
        "#FFFFFF" to "白",
        "#F4EAD8" to "暖白",
        "#D9C8FF" to "淡紫",
        "#BFE2FF" to "淡蓝",
        "#FFD2E1" to "淡粉",
        "#FFE3A3" to "暖黄",
        "#C8F3D6" to "淡绿",
    )

    /** 可读性下限：对比度 3.0:1（WCAG AA 大字号文本标准） */
    private const val MIN_CONTRAST = 3f

    private const val K_APP = "text_tint"
    private const val K_WIDGET = "widget_text_tint"

    /**
     * Both states start at AUTO. read() and readWidget() return the stored value without assigning
     * it here.
     */
    val state: MutableState<String> = mutableStateOf(AUTO)
    val widgetState: MutableState<String> = mutableStateOf(AUTO)

    /** 解析 hex；接受 `#RRGGBB`/`#AARRGGBB`/`RRGGBB`；非法返回 null（拒绝覆盖，回退 auto） */
    fun parse(value: String): Color? {
        if (value == AUTO) return null
        val clean = value.trim().removePrefix("#")
        if (clean.length != 6 && clean.length != 8) return null
        val parsed = clean.toLongOrNull(16) ?: return null
        // Six digits get an opaque alpha, so "FFD2E1" becomes 0xFFFFD2E1. Eight digits keep their
        // own alpha. toInt keeps the low 32 bits as ARGB.
        return Color((if (clean.length == 6) parsed or 0xFF_000000L else parsed).toInt())
    }

    /** 当前生效的自定义文字色（作用所有前景文字）；auto 返回 null */
    fun current(): Color? = parse(state.value)

    // === 持久化 ===

    fun read(ctx: Context): String =
        AppearanceStore.prefs(ctx).getString(K_APP, AUTO) ?: AUTO

    fun readWidget(ctx: Context): String =
        AppearanceStore.prefs(ctx).getString(K_WIDGET, AUTO) ?: AUTO

    fun set(ctx: Context, value: String) {
        // apply() writes in the background, but the state changes at once so the UI recomposes
        // without waiting.
        AppearanceStore.prefs(ctx).edit().putString(K_APP, value).apply()
        state.value = value
    }

    fun setWidget(ctx: Context, value: String) {
        AppearanceStore.prefs(ctx).edit().putString(K_WIDGET, value).apply()
        widgetState.value = value
        // The preference is already saved, so a failed widget refresh must not throw out of the
        // setter.
        runCatching { TodayWidgetProvider.refresh(ctx) }
    }

    // === 颜色层级 ===
    // 三档语义：
    //  - head：标题/数字/按钮这种"必须一眼看清"的元素，直接用纯色
    //  - body：一般文字，与背景混合一点
    //  - dim ：分割线/标签/hint，混合度更高，退到次要视觉层

    private fun lum(c: Color): Float = c.luminance()

    /** WCAG 2.1 对比度（1:1 ~ 21:1） */
    fun contrast(a: Color, b: Color): Float {
        val la = lum(a)
        val lb = lum(b)
        // The 0.05 offsets keep the ratio finite on pure black. White on black gives (1 + 0.05) /
        // (0 + 0.05) = 21.
        return (maxOf(la, lb) + 0.05f) / (minOf(la, lb) + 0.05f)
    }

    /**
     * 选最终文字色。c 与背景对比度够就用 c；不够就退到 base；base 也不达标就走兜底近黑/近白。
     */
    private fun readable(c: Color, base: Color, bg: Color): Color = when {
        contrast(c, bg) >= MIN_CONTRAST -> c
        contrast(base, bg) >= MIN_CONTRAST -> base
        else -> Color(if (lum(bg) > 0.5f) 0xFF111318 else 0xFFF7F7F9)
    }

    fun head(tint: Color?, base: Color, bg: Color): Color = tint ?: base
    fun body(tint: Color?, base: Color, bg: Color): Color {
        if (tint == null) return base
        return lerp(tint, bg, 0.18f)
    }
    fun dim(tint: Color?, base: Color, bg: Color): Color {
        if (tint == null) return base
        return lerp(tint, bg, 0.45f)
    }

    /**
     * 判断 tint 是否为"深色调"：`parse(value)` 返非 null，且 luminance < 0.45 → 视为深色。
     * `value == "auto"` 或非法 hex 都返 false。
     */
    fun isDarkTint(value: String): Boolean {
        val c = parse(value) ?: return false
        // This cut is 0.45, while the background side of the scrim uses 0.5.
        return lum(c) < 0.45f    // sRGB luminance: 0=纯黑 1=纯白
    }

    // === framework view 通用层 ===
    // 直接吃 ARGB int：parse 取 tint Color → toArgb；null（auto）→ 调用方 fallback base 资源色

    /** 当前生效的自定义文字色转 ARGB Int；auto 返回 null（调用方走 base 资源色） */
    fun currentArgb(): Int? = current()?.toArgb()

    /** 桌面专用文字色——不读 app 侧 tint，桌面设置独立维护 */
    fun currentWidgetArgb(): Int? = parse(widgetState.value)?.toArgb()

    /** 当前 **app 侧** scrim ARGB（基于 [state]）；算法见 [scrimArgbFor]。 */
    fun scrimArgb(paletteBgArgb: Int): Int = scrimArgbFor(state.value, paletteBgArgb)

    /**
     * scrim ARGB 计算。auto → 0（不盖）；否则颜色与 tint 明度相反（深 tint → 白，浅 tint → 黑）：
     *  - 深 tint + 深 palette / 浅 tint + 亮 palette：alpha 0x8C（~55%）
     *  - 其余情况：alpha 0x57（~34%）
     */
    fun scrimArgbFor(tint: String, paletteBgArgb: Int): Int {
        if (tint == AUTO) return 0
        val isDark = isDarkTint(tint)
        val bgLum = lum(Color(paletteBgArgb))
        // Aligned means the tint and the palette sit on the same side of mid lightness. Text then
        // blends into the background, so the scrim is made stronger.
        val aligned = if (isDark) bgLum < 0.5f else bgLum > 0.5f
        val a = if (aligned) 0x8C else 0x57
        // The scrim takes the opposite lightness of the tint, so it pushes the background away
        // from the text colour.
        val rgb = if (isDark) 0xFFFFFF else 0x000000
        // A dark tint on a dark palette gives 0x8CFFFFFF.
        return (a shl 24) or rgb
    }

    // === framework view 渲染层落点 ===
    // [level]：0=头/1=体/其他=弱。tint=null（auto）→ 直接返 base。否则按与 [head]/[body]/[dim]
    // 相同的混合比例选档。
    fun apply(tint: Int?, base: Int, bg: Int, level: Int): Int {
        if (tint == null) return base
        val tintC = Color(tint)
        val bgC = Color(bg)
        return when (level) {
            // These ratios must stay equal to those in head, body and dim so views and Compose
            // match.
            0 -> tintC.toArgb()                            // head：纯 tint
            1 -> lerp(tintC, bgC, 0.18f).toArgb()          // body
            else -> lerp(tintC, bgC, 0.45f).toArgb()       // dim
        }
    }
}
