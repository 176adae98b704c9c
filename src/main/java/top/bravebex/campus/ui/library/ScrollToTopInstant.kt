/*
 * Suspends until the list jumps straight to its first item, without animation.
 */
package top.bravebex.campus.ui.library

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToTopInstant(listState: LazyListState) {
    listState.scrollToItem(0)
}
