/*
 * Saves the onboarding picks on the IO dispatcher, then clears busy and calls onDone.
 */
package top.bravebex.campus.ui.onboard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.data.plan.Modules
import top.bravebex.campus.data.plan.Templates
import top.bravebex.campus.data.remote.PlanApplier

internal suspend fun savePicks(
  db: CampusDb,
  tpl: Templates,
  picked: SnapshotStateList<String>,
  busy: MutableState<Boolean>,
  onDone: () -> Unit,
) {
  withContext(Dispatchers.IO) {
    // With no picks, modules are skipped but onboarding is still marked done. toList passes a copy
    // rather than the live state list.
    if (picked.isNotEmpty()) Modules.apply(db, tpl, picked.toList())
    PlanApplier.markOnboarded(db)
  }
  // Runs only if the IO block finishes without throwing.
  busy.value = false
  onDone()
}
