/*
 * Composable that draws a pick's title in C.cyan with the theme's titleMedium style, taking the
 * scope of the row it sits in.
 */
package top.bravebex.campus.ui.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import top.bravebex.campus.data.library.Library
import top.bravebex.campus.ui.theme.C

private class PickTitleText(private val pick: Library.LibPick) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Text is emitted with the row scope as its receiver.
        with(rowScope) {
            Text(
                pick.title,
                color = C.cyan,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}
