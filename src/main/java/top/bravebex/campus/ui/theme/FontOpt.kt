/*
 * Lists the selectable interface fonts, each with a stable id, a label, and family names for
 * Compose and platform views.
 */
package top.bravebex.campus.ui.theme

import androidx.compose.ui.text.font.FontFamily

/** 界面字体候选。两套渲染各带一个别名：Compose 用，系统视图用。 */
enum class FontOpt(val id: String, val label: String, val compose: FontFamily, val system: String) {
    SANS("sans", "默认", FontFamily.SansSerif, "sans-serif"),
    MONO("mono", "等宽", FontFamily.Monospace, "monospace"),
    SERIF("serif", "衬线", FontFamily.Serif, "serif");

    /**
     * Null or unmatched ids, e.g. "bold", resolve to SANS.
     */
    companion object {
        /** 未知 id 一律回落默认。 */
        fun of(id: String?) = entries.firstOrNull { it.id == id } ?: SANS
    }
}
