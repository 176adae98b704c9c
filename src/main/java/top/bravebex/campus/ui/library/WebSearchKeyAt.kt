/*
 * Turns a per-item key function into an index-based one by reading the item from items; an index
 * out of range throws.
 */
package top.bravebex.campus.ui.library

import top.bravebex.campus.net.LearningSearchItem

class WebSearchKeyAt(
    private val key: (Any) -> Any,
    private val items: List<LearningSearchItem>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any =
        key(items[index])
}
