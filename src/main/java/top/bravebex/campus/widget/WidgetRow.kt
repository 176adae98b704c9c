package top.bravebex.campus.widget

data class WidgetRow(
    val time: String,
    val name: String,
    val room: String,
    // 行种类：KIND_COURSE / KIND_PLAN / KIND_SELF
    val kind: String = KIND_COURSE,
) {
    companion object {
        /**
         * buildWidgetModel compares kinds to these exact strings to choose status texts.
         */
        const val KIND_COURSE = "course"
        const val KIND_PLAN = "plan" // 日程
        const val KIND_SELF = "self" // 自习
    }
}
