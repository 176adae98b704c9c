/*
 * Key function that ignores its argument and returns null for every item.
 */
package top.bravebex.campus.ui.library

object WebSearchNoKey : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Any? =
        null
}
