/*
 * Turns a list of courses into counts and display text. semesterSummary goes over the courses
 * once, adds up the positive credits and counts courses per category. SemesterSummary then builds
 * the headline and category strings from those numbers.
 */
package top.bravebex.campus.domain

import kotlin.math.floor
import top.bravebex.campus.data.local.Course

data class SemesterSummary(
    val courses: Int,
    val creditsText: String?,
    val requiredCourses: Int,
    val electiveCourses: Int
) {
    /**
     * Joins the course count, any credits text and a non-blank week range with " · ".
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

fun formatCredits(total: Double): String {
    // Rounds to one decimal place, so 2.96 becomes 3.0 and prints as "3", while 2.44 prints as
    // "2.4".
    val rounded = Math.round(total * 10) / 10.0
    val text = if (rounded == floor(rounded)) rounded.toInt().toString() else rounded.toString()
    return "$text 学分"
}

fun semesterSummary(courses: List<Course>): SemesterSummary {
    var total = 0.0
    var seen = 0
    var required = 0
    var elective = 0
    for (course in courses) {
        // Credits of zero or less are skipped; if every course is skipped, creditsText is null.
        if (course.credits > 0) { total += course.credits; seen++ }
        // A null category counts as neither kind; "必修" is checked first, so a category containing
        // both strings counts as required.
        val cat = course.category ?: ""
        when {
            cat.contains("必修") -> required++
            cat.contains("选修") -> elective++
        }
    }
    return SemesterSummary(
        courses = courses.size,
        creditsText = if (seen != 0) formatCredits(total) else null,
        requiredCourses = required,
        electiveCourses = elective
    )
}
