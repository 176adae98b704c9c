/*
 * Maps a list index to its item's key via the given key function.
 */
package top.bravebex.campus.ui.today

class TodayItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
