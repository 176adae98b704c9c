package top.bravebex.campus.ui.theme

import android.content.Context
import android.content.SharedPreferences

/** 外观偏好：与 AppFont、WidgetFont、TextTint 共用 prefs 文件 `campus_appearance`。 */
object AppearanceStore {
    private const val PREFS = "campus_appearance"

    fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
