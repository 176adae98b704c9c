/*
 * Maps a list index to the content type of the exam at that index.
 */
package top.bravebex.campus.ui.records

import top.bravebex.campus.school.ExamEntry

class ExamItemContentType(
    private val contentType: (ExamEntry) -> Any?,
    private val items: List<ExamEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
