package top.bravebex.campus.ui.plan

// Default content type for lazy list items: none.
object NullContentType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
