/*
 * Draws one row of a lazy list of module packs as a checkbox-style toggle. Tapping a row adds or
 * removes that pack's id in the shared picked list. Each row works out its look from whether its
 * id is in that list.
 */
package top.bravebex.campus.ui.onboard

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.bravebex.campus.data.plan.ModulePack

/**
 * The lazy list supplies the index, which must lie within items.
 */
internal class ModulePickerItem(
  private val items: List<ModulePack>,
  private val picked: SnapshotStateList<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    val pack = items[index]
    // Picks are matched by id, not by pack. Reading the snapshot list here makes the row recompose
    // whenever the picks change.
    val isPicked = pack.id in picked
    // The click lambda uses the isPicked value from the last composition. Because each toggle
    // triggers a recomposition, the next tap sees the updated value, so add never inserts a
    // duplicate id.
    Column(
      Modifier.fillMaxWidth()
        .clickable { if (isPicked) picked.remove(pack.id) else picked.add(pack.id) }
        .padding(vertical = 14.dp),
    ) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        // This box serves as the checkbox. A picked pack gets a filled square at 0.9 alpha; an
        // unpicked one gets an empty outline at 0.35.
        Box(
          Modifier.size(14.dp)
            .border(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = if (isPicked) 0.9f else 0.35f), RoundedCornerShape(3.dp))
            .background(MaterialTheme.colorScheme.primary.copy(alpha = if (isPicked) 0.9f else 0f), RoundedCornerShape(3.dp)),
        )
        Spacer(Modifier.width(12.dp))
        Text(pack.name, color = MaterialTheme.colorScheme.onBackground.copy(alpha = if (isPicked) 1f else 0.8f), fontSize = 15.sp)
      }
      // The description line appears only when desc is non-null, indented by two full-width
      // spaces.
      pack.desc?.let {
        Spacer(Modifier.height(4.dp))
        Text("　　$it", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f), fontSize = 12.sp, lineHeight = 19.sp)
      }
    }
  }
}
