/*
 * Pairs an animation kind with a tint and derives its display name, search text and encoded spec
 * from them.
 */
package top.bravebex.campus.ui.theme

import top.bravebex.campus.widget.DynPainter

/** 一个候选：动态族 × 色调的组合。 */
data class DynPreset(val id: String, val kind: DynPainter.Kind, val tint: DynTint) {
    /**
     * Joins the kind and tint labels with a middle dot.
     */
    val name: String get() = "${kind.label}·${tint.label}"

    /** 参与搜索的标签拼接：类型名与标签 + 色调名与标签。 */
    val haystack: String get() = "${kind.label} ${kind.tags} ${tint.label} ${tint.tags}"

    /** 编码：anim:族:色调argb。 */
    val spec: String get() = "anim:${kind.id}:${Integer.toHexString(tint.argb)}"
}
