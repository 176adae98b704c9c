/*
 * Draws one favorites row for a list index. Neither button acts directly: each writes this row's
 * pick into a shared state, the title into the browser state and delete into the removal state, so
 * whoever owns those states responds. The shared busy flag disables delete while it is true.
 */
package top.bravebex.campus.ui.library

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import top.bravebex.campus.data.library.Library
import top.bravebex.campus.ui.theme.C
import top.bravebex.campus.util.Links

class FavoritesItemRow(
    private val items: List<Library.LibPick>,
    private val browserState: MutableState<Library.LibPick?>,
    private val removeState: MutableState<Library.LibPick?>,
    private val busyState: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall inside the list given at construction, or this throws.
        val p = items[index]
        Column(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp),
        ) {
            // Zero padding keeps the title flush with the host and note lines below.
            TextButton(
                onClick = { browserState.value = p },
                contentPadding = PaddingValues(0.dp),
            ) {
                Text(p.title)
            }
            Text(Links.hostOf(p.url), color = C.txt3)
            // Notes that are empty or only whitespace get no line.
            if (p.note.isNotBlank()) {
                Text(p.note, color = C.txt2)
            }
            TextButton(
                onClick = { removeState.value = p },
                enabled = !busyState.value,
            ) { Text("删除") }
            HorizontalDivider(color = C.line)
        }
    }
}
