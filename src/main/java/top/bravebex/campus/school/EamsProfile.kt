package top.bravebex.campus.school

import kotlinx.serialization.Serializable

@Serializable
data class EamsProfile(
    val college: String? = null,
    val major: String? = null,
    val adminClass: String? = null,
    val counselor: String? = null,
    val status: String? = null,
    val campus: String? = null,
    val grade: String? = null,
    val program: String? = null,
    val studentId: String? = null,
) {
    /** Whether any of college, major, class or counselor is set. */
    val hasAnything: Boolean
        get() = listOfNotNull(college, major, adminClass, counselor).isNotEmpty()

    /** Label to value rows for the set fields, in display order. */
    fun rows(): List<Pair<String, String>> = buildList {
        // Only null skips a row; empty strings still appear. Grade, program and studentId never
        // get rows.
        college?.let { add("学院" to it) }
        major?.let { add("专业" to it) }
        adminClass?.let { add("班级" to it) }
        counselor?.let { add("辅导员" to it) }
        // Status and campus can yield rows even when hasAnything is false.
        status?.let { add("学籍" to it) }
        campus?.let { add("校区" to it) }
    }
}
