/*
 * Maps a list index to the content type of the grade at that index.
 */
package top.bravebex.campus.ui.records

import top.bravebex.campus.school.GradeEntry

class GradeItemContentType(
    private val contentType: (GradeEntry) -> Any?,
    private val items: List<GradeEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
