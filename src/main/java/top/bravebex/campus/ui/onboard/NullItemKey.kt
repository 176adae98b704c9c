package top.bravebex.campus.ui.onboard

/**
 * Gives every item a null key, whatever the item is.
 */
private object NullItemKey : ((Any?) -> Any?) {
  override fun invoke(p1: Any?): Any? = null
}
