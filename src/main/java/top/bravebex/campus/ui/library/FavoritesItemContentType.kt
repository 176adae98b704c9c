/*
 * Turns a per-pick content-type function into an index lookup over one fixed list.
 */
package top.bravebex.campus.ui.library

import top.bravebex.campus.data.library.Library

/** 按索引取列表项，返回其内容类型。 */
class FavoritesItemContentType(
    private val contentType: (Library.LibPick) -> Any?,
    private val items: List<Library.LibPick>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
