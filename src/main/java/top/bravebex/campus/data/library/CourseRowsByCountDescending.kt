/*
 * Orders course rows by count, largest first, by swapping the compared arguments.
 */
package top.bravebex.campus.data.library

class CourseRowsByCountDescending : Comparator<Library.CourseRow> {
    override fun compare(a: Library.CourseRow, b: Library.CourseRow): Int = compareValues(b.count, a.count)
}
