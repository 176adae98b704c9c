/*
 * Maps a list index to the key of the item there.
 */
package top.bravebex.campus.ui.library

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
