/*
 * Holds the app-wide font choice in a Compose state and stores it in private SharedPreferences.
 * bind loads the stored value once, and set writes the preference and updates the state together.
 */
package top.bravebex.campus.ui.theme

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** 全局字体选择单例。 */
object AppFont : FontStore {

    val state: MutableState<FontOpt> = mutableStateOf(FontOpt.SANS)

    @Volatile private var bound = false

    fun bind(ctx: Context) {
        // Later calls to bind are ignored, so a value changed by set is never overwritten by a
        // fresh read.
        if (bound) return
        bound = true
        state.value = read(ctx)
    }

    override fun read(ctx: Context): FontOpt {
        val id = prefs(ctx).getString(KEY, null)
        return FontOpt.of(id)
    }

    override fun set(ctx: Context, opt: FontOpt) {
        prefs(ctx).edit().putString(KEY, opt.id).apply()
        state.value = opt
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private const val PREFS = "campus_appearance"
    private const val KEY = "app_font"
}
