/*
 * Wraps another row comparator and, only when it reports a tie, orders the tied rows by name.
 */
package top.bravebex.campus.data.library

class CourseRowsThenByName(private val first: Comparator<Library.CourseRow>) : Comparator<Library.CourseRow> {
    override fun compare(a: Library.CourseRow, b: Library.CourseRow): Int {
        val primary = first.compare(a, b)
        if (primary != 0) return primary
        return compareValues(a.name, b.name)
    }
}
