/*
 * Content-type function that returns null for every item, whatever it is.
 */
package top.bravebex.campus.ui.today

object TodayItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
