/*
 * Wraps itemList as a lazy-list item that holds its handle and a nullable Catalog; invoke ignores
 * the item scope it is given.
 */
package top.bravebex.campus.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import top.bravebex.campus.net.Catalog

internal class ItemListItem(
    private val handle: LibraryHandle,
    private val catalog: Catalog?
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) { itemList(handle, catalog) }
}
