/*
 * Maps a lazy-list index to the key of the item at that index.
 */
package top.bravebex.campus.ui.me

private class ArtGalleryItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
