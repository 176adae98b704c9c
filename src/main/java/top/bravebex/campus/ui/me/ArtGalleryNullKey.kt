package top.bravebex.campus.ui.me

/**
 * Returns null for every item, whatever its value.
 */
private object ArtGalleryNullKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
