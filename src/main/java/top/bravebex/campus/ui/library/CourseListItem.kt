/*
 * Wraps courseList as a lazy-list item bound to one handle; invoke ignores its item scope.
 */
package top.bravebex.campus.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CourseListItem(private val handle: LibraryHandle) {
    @Composable
    operator fun invoke(scope: LazyItemScope) { courseList(handle) }
}
