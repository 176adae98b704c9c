/*
 * Suspends while the list scrolls with animation back to its first item.
 */
package top.bravebex.campus.ui.library

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToTopAnimated(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
