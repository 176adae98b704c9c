/*
 * Key function that returns null for every item it gets.
 */
package top.bravebex.campus.ui.library

object NullItemKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
