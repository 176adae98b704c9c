package top.bravebex.campus.ui.me

/**
 * Returns a null content type for every item, whatever its value.
 */
private object ArtGalleryNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
