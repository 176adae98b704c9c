package top.bravebex.campus.ui.records

/** items() 默认的 contentType：对任何条目都返回 null。 */
object GradeItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Same null content type for every item, whatever the item is.
     */
    override fun invoke(item: Any?): Nothing? = null
}
