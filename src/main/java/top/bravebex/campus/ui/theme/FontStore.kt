/*
 * Contract for loading and saving the chosen FontOpt through a Context.
 */
package top.bravebex.campus.ui.theme

import android.content.Context

/** 字体选择的持久化钩子。 */
interface FontStore {
    fun read(ctx: Context): FontOpt
    fun set(ctx: Context, opt: FontOpt)
}
