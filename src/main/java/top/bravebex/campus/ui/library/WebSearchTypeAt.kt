/*
 * Turns a per-item content-type function into an index-based one by reading the item from items;
 * an index out of range throws.
 */
package top.bravebex.campus.ui.library

import top.bravebex.campus.net.LearningSearchItem

class WebSearchTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<LearningSearchItem>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? =
        contentType(items[index])
}
