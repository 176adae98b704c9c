/*
 * Turns a per-item content-type function into an index-based one by reading items[index].
 */
package top.bravebex.campus.ui.today

class TodayItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
