/*
 * Stores the widget font in a private preferences file and mirrors it into Compose state. bind
 * loads it into state once, set saves it and then updates state, and read and layoutFor query
 * preferences directly, so they also work before bind.
 */
package top.bravebex.campus.ui.theme

import android.content.Context

import androidx.annotation.LayoutRes
import androidx.compose.runtime.mutableStateOf

import top.bravebex.campus.R

/**
 * 小部件字体偏好。
 *
 * 小部件由 RemoteViews 渲染，无法读取应用内 Compose 主题，
 * 所以字体是小部件自己的持久化偏好。
 */
object WidgetFont : FontStore {
    private const val PREFS = "campus_appearance"
    private const val KEY_WIDGET_FONT = "widget_font"

    /** 可观察状态——bind() 时从 prefs 初始化，set() 时同步更新。 */
    val state = mutableStateOf(FontOpt.SANS)

    fun bind(ctx: Context) {
        // Only the first call loads, so later calls never overwrite a value set() already stored.
        if (bound) return
        bound = true
        state.value = FontOpt.of(prefs(ctx).getString(KEY_WIDGET_FONT, null))
    }

    override fun read(ctx: Context): FontOpt =
        FontOpt.of(prefs(ctx).getString(KEY_WIDGET_FONT, null))

    override fun set(ctx: Context, opt: FontOpt) {
        // apply() writes in the background, but read() sees the new value immediately.
        prefs(ctx).edit().putString(KEY_WIDGET_FONT, opt.id).apply()
        state.value = opt
    }

    /** bind 标记：避免多次 bind() 覆盖运行中的状态。 */
    @Volatile private var bound = false

    /** 当前字体对应的小部件布局。 */
    @LayoutRes
    fun layoutFor(ctx: Context): Int = when (read(ctx)) {
        // This when is an expression, so it must cover every FontOpt with a layout.
        FontOpt.SANS -> R.layout.widget_today
        FontOpt.MONO -> R.layout.widget_today_mono
        FontOpt.SERIF -> R.layout.widget_today_serif
    }

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
