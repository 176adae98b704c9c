package top.bravebex.campus.data.library

class CourseRowsThenBy(private val thisThenBy: kotlin.Comparator<Library.CourseRow>) : kotlin.Comparator<Library.CourseRow> {
    override fun compare(a: Library.CourseRow, b: Library.CourseRow): Int {
        // Only when the given comparator ties are rows ordered by name, ascending.
        val primary = thisThenBy.compare(a, b)
        if (primary != 0) return primary
        return kotlin.comparisons.compareValues(a.name, b.name)
    }
}
