package top.bravebex.campus.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily

/** 深色基础调色板。 */
val DARK_PALETTE = CampusPalette(
    bg = Color(0xFF0B0910), bgSoft = Color(0xFF15121C),
    card = Color(0xFF1A1624), cardHi = Color(0xFF2A2438),
    line = Color(0xFF2E2840), lineHi = Color(0xFF4A4166),
    txt = Color(0xFFEAE7F4), txt2 = Color(0xFFA49DBD), txt3 = Color(0xFF6F6889),
    violet = Color(0xFFA06BFF), magenta = Color(0xFFFF7BC0), cyan = Color(0xFF39D3C0), amber = Color(0xFFFF9A5A),
    red = Color(0xFFFF5C6C), green = Color(0xFF7BD88F),
)

/**
 * 当前生效的语义色。调色板放在 Compose 状态里，换色时所有读它的界面重组。
 */
object C {
    val palette = mutableStateOf(DARK_PALETTE)
    private val p get() = palette.value

    val bg get() = p.bg
    val bgSoft get() = p.bgSoft
    val card get() = p.card
    val cardHi get() = p.cardHi
    val line get() = p.line
    val lineHi get() = p.lineHi
    // Text goes through the chosen text tint: head / body / dim levels; auto keeps the palette.
    val txt get() = TextTint.head(TextTint.current(), p.txt, p.bg)
    val txt2 get() = TextTint.body(TextTint.current(), p.txt2, p.bg)
    val txt3 get() = TextTint.dim(TextTint.current(), p.txt3, p.bg)
    val violet get() = p.violet
    val magenta get() = p.magenta
    val cyan get() = p.cyan
    val amber get() = p.amber
    val red get() = p.red
    val green get() = p.green
}

/** 数字与时间用等宽数字，列对齐不跳动。 */
val digits = TextStyle(fontFamily = FontFamily.Default, fontFeatureSettings = "tnum")

/** 页面底：半透明，透出 App 背景。 */
val Modifier.pageSurface: Modifier
    get() = background(C.bg.copy(alpha = 0.82f))

/** 全屏浮层底：不透明，并吞掉落到下层的点按。 */
val Modifier.overlaySurface: Modifier
    get() = background(C.bg).pointerInput(Unit) { detectTapGestures {} }

/** App 根部的 Material 主题：配色与字体跟随 [C] 和 [AppFont]。 */
@Composable
fun CampusTheme(content: @Composable () -> Unit) {
    val scheme = androidx.compose.material3.darkColorScheme(
        primary = C.violet, secondary = C.cyan, tertiary = C.magenta,
        background = C.bg, surface = C.card, surfaceVariant = C.cardHi,
        onBackground = C.txt, onSurface = C.txt, onSurfaceVariant = C.txt2,
        outline = C.line, error = C.red,
    )
    val type = androidx.compose.material3.Typography().let { t ->
        val f = AppFont.state.value.compose
        t.copy(
            bodyLarge = t.bodyLarge.copy(fontFamily = f), bodyMedium = t.bodyMedium.copy(fontFamily = f),
            bodySmall = t.bodySmall.copy(fontFamily = f), titleLarge = t.titleLarge.copy(fontFamily = f),
            titleMedium = t.titleMedium.copy(fontFamily = f), labelLarge = t.labelLarge.copy(fontFamily = f),
            labelMedium = t.labelMedium.copy(fontFamily = f), labelSmall = t.labelSmall.copy(fontFamily = f),
        )
    }
    androidx.compose.material3.MaterialTheme(colorScheme = scheme, typography = type, content = content)
}
