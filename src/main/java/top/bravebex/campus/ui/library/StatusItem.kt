/*
 * Shows the handle's status note as a lazy-list item, below a 4 dp gap.
 */
package top.bravebex.campus.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import top.bravebex.campus.ui.theme.C

internal class StatusItem(private val handle: LibraryHandle) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Spacer(Modifier.height(4.dp))
        // status must not be null here, because !! throws if it is, so add this item only when a
        // status exists.
        noteRow(handle.status!!, C.cyan)
    }
}
