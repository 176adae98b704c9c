package top.bravebex.campus.domain

data class SemesterSummary(
    val courses: Int,
    val creditsText: String?,
    val requiredCourses: Int,
    val electiveCourses: Int
) {
    /**
     * Blank weekRange is skipped, so five courses without credits give just "5 门".
     */
    fun headline(weekRange: String): String {
        val parts = mutableListOf<String>()
        parts += "$courses 门"
        creditsText?.let { parts += it }
        if (weekRange.isNotBlank()) parts += weekRange
        return parts.joinToString(" · ")
    }

    /** Short category breakdown like "必修 3 · 选修 5"; null unless both counts are positive. */
    val categoryText: String?
        get() = if (requiredCourses > 0 && electiveCourses > 0)
            "必修 $requiredCourses · 选修 $electiveCourses"
        else null
}
