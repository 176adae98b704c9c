package top.bravebex.campus.ui.theme

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateOf

/**
 * 外观偏好：App 背景 spec 与强调色 spec。与 AppFont、WidgetFont、TextTint 共用 prefs 文件
 * `campus_appearance`。两者都放在 Compose 状态里，App 根部读它们，换了立刻重绘。
 *
 * 背景 spec：空串为无；`photo:<戳>`（[BackgroundPhoto]）、`media:gif|video`（[UserMedia]）、
 * `anim:<种类>:<色>`（动态主题）、`animphoto:<效果>`（会动的照片）。
 */
object AppearanceStore {
    private const val PREFS = "campus_appearance"
    private const val K_BACKGROUND = "background"
    private const val K_ACCENT = "accent"

    val background = mutableStateOf("")
    val accent = mutableStateOf(AccentSpec.DEFAULT)

    fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 启动时读回保存的背景与强调色。 */
    fun bind(ctx: Context) {
        background.value = prefs(ctx).getString(K_BACKGROUND, "") ?: ""
        applyAccent(prefs(ctx).getString(K_ACCENT, AccentSpec.DEFAULT) ?: AccentSpec.DEFAULT)
    }

    fun setBackground(ctx: Context, spec: String) {
        prefs(ctx).edit().putString(K_BACKGROUND, spec).apply()
        background.value = spec
    }

    fun setAccent(ctx: Context, spec: String) {
        prefs(ctx).edit().putString(K_ACCENT, spec).apply()
        applyAccent(spec)
    }

    private fun applyAccent(spec: String) {
        accent.value = spec
        C.palette.value = paletteWithAccent(DARK_PALETTE, spec)
    }
}
