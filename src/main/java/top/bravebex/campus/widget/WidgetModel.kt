package top.bravebex.campus.widget

/** 纯模型：可在单测里直接校验（无 Android 依赖）。 */
data class WidgetModel(
    val status: String,   // "正在上课" / "自习中" / "日程进行中" / "下一节" / "下一个日程" / "接下来自习" / "已上完" / "今天"
    val dateLine: String, // 月日 + 星期
    val week: String,     // 第N周；weekNo≤0 时为空
    val headline: String, // 正中大字：当前/下一项名称 / "今天的课都上完了" / "今天没有课"
    val meta: String,     // 副标题：时间 · 地点（地点为空只显示时间）；无当前/下一项时为提示语
    val rows: List<WidgetRow>,
    val footer: String,
)
