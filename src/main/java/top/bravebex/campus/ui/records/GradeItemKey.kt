/*
 * Lets a per-entry key function serve an index-based key lookup over grades.
 */
package top.bravebex.campus.ui.records

import top.bravebex.campus.school.GradeEntry

/** 按下标取条目，再交给 items() 的 key 函数。 */
class GradeItemKey(
    private val key: (GradeEntry) -> Any,
    private val items: List<GradeEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
