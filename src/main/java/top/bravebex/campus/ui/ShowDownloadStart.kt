/*
 * Switches the shared update state to a Progress view at a fraction the caller chooses.
 */
package top.bravebex.campus.ui

import androidx.compose.runtime.MutableState
import top.bravebex.campus.ui.update.UpdateUi
import top.bravebex.campus.update.UpdateManifest

/** 开始下载：以给定进度显示进度 UI。 */
internal fun showDownloadStart(
    m: UpdateManifest,
    p: Float,
    updateState: MutableState<UpdateUi>,
) {
    // No progress details are passed here, unlike in showDownloadProgress.
    updateState.value = UpdateUi.Progress(m, p)
}
