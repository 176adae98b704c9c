/*
 * Produces the desktop widget's background bitmap at a given pixel size by handing WidgetArt the
 * theme's colors, its light flag and a computed corner radius.
 */
package top.bravebex.campus.ui.me

import android.content.Context
import android.graphics.Bitmap

import top.bravebex.campus.widget.WidgetArt
import top.bravebex.campus.widget.WidgetTheme

/**
 * 桌面卡片背景位图：圆角半径按高度和屏幕密度算出，颜色取自主题。
 */
fun renderWidgetBackground(wPx: Int, hPx: Int, theme: WidgetTheme, ctx: Context): Bitmap {
    val radiusPx = WidgetArt.radiusFor(hPx, ctx.resources.displayMetrics.density)
    return WidgetArt.background(wPx, hPx, theme.bgColor, theme.accentColor, theme.light, radiusPx)
}
