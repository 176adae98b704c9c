/*
 * Turns one download progress report into a Progress UI state, replacing whatever the shared state
 * held before.
 */
package top.bravebex.campus.ui

import androidx.compose.runtime.MutableState
import top.bravebex.campus.ui.update.UpdateUi
import top.bravebex.campus.update.DownloadProgress
import top.bravebex.campus.update.UpdateManifest

/** 下载进度回调：用 fraction 和进度详情更新 UI。 */
internal fun showDownloadProgress(
    m: UpdateManifest,
    st: DownloadProgress,
    updateState: MutableState<UpdateUi>,
) {
    // Writing the value triggers recomposition of every reader.
    updateState.value = UpdateUi.Progress(m, st.fraction, st)
}
