package top.bravebex.campus.ui.theme

/** 一个色调候选：名称 + ARGB + 搜索标签。 */
data class DynTint(val label: String, val argb: Int, val tags: String)
