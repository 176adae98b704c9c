/*
 * Maps a lazy-list index to the content type of the item at that index.
 */
package top.bravebex.campus.ui.me

private class ArtGalleryContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
