package top.bravebex.campus.net

/** 检查的单步结果 */
data class CheckStep(val name: String, val ok: Boolean, val detail: String)
