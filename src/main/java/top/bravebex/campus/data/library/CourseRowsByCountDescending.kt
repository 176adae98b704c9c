package top.bravebex.campus.data.library

class CourseRowsCompareByDescending : kotlin.Comparator<Library.CourseRow> {
    /**
     * Arguments are swapped, so rows with higher counts sort first.
     */
    override fun compare(a: Library.CourseRow, b: Library.CourseRow): Int = kotlin.comparisons.compareValues(b.count, a.count)
}
