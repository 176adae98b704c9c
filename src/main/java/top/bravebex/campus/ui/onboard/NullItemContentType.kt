package top.bravebex.campus.ui.onboard

/**
 * Gives every item a null content type, whatever the item is.
 */
private object NullItemContentType : ((Any?) -> Any?) {
  override fun invoke(item: Any?): Any? = null
}
