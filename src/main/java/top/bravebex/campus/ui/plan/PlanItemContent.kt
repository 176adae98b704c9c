/*
 * Renders one agenda entry by list index: a PlanRow, then a right-aligned edit label whose tap
 * puts the entry in the shared editing state and sets showEditor to true. The index must be within
 * items.
 */
package top.bravebex.campus.ui.plan

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.data.local.PlanEvent
import top.bravebex.campus.ui.theme.C

class PlanItemContent(
    private val items: List<PlanEvent>,
    private val db: CampusDb,
    private val editing: MutableState<PlanEvent?>,
    private val showEditor: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(idx: Int) {
        val p = items[idx]
        // Remembered per db, so PlanRow receives the same lambda across recompositions and the DAO
        // is fetched only when the lambda is called.
        val dao = remember(db) { { db.dao() } }
        PlanRow(p, dao)
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // Rebuilt only when the entry changes; the handler captures p itself rather than the
            // index.
            val onEdit = remember(p) {
                {
                    // The target entry is stored before the editor is opened.
                    editing.value = p
                    showEditor.value = true
                }
            }
            Text(
                "改", modifier = Modifier.clickable(onClick = onEdit).padding(horizontal = 8.dp, vertical = 2.dp),
                color = C.txt3, fontSize = 11.sp,
            )
        }
    }
}
