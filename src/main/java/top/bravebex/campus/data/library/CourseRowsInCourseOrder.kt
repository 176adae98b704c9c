/*
 * Orders course rows by where each row's course id first appears in the given course list.
 */
package top.bravebex.campus.data.library

import top.bravebex.campus.data.local.Course

class CourseRowsInCourseOrder(private val courses: List<Course>) : Comparator<Library.CourseRow> {
    override fun compare(a: Library.CourseRow, b: Library.CourseRow): Int {
        // A row whose course matches no listed id gets -1, so it sorts first.
        val ai = courses.indexOfFirst { it.id == a.course?.id }
        val bi = courses.indexOfFirst { it.id == b.course?.id }
        return compareValues(ai, bi)
    }
}
