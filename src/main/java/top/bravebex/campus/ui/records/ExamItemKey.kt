/*
 * Lets a per-entry key function serve an index-based key lookup.
 */
package top.bravebex.campus.ui.records

import top.bravebex.campus.school.ExamEntry

/** 按下标取条目，再交给 items() 的 key 函数。 */
class ExamItemKey(
    private val key: (ExamEntry) -> Any,
    private val items: List<ExamEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
