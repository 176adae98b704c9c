package top.bravebex.campus.ui.me

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import top.bravebex.campus.widget.ArtItem

// Small helpers that write or read state values used by the gallery screen.
private fun setFirstItems(state: MutableState<List<ArtItem>>, list: List<ArtItem>) {
    state.value = list
}
private fun setSecondItems(state: MutableState<List<ArtItem>>, list: List<ArtItem>) {
    state.value = list
}
/**
 * intValue stores the Int directly, with no boxing as value would need.
 */
private fun setSelectedTab(state: MutableIntState, i: Int) {
    state.intValue = i
}
private fun setTitleText(state: MutableState<String>, s: String) {
    state.value = s
}
private fun setSubtitleText(state: MutableState<String>, s: String) {
    state.value = s
}
private fun setPageIndex(state: MutableIntState, i: Int) {
    state.intValue = i
}
private fun setQueryText(state: MutableState<String>, s: String) {
    state.value = s
}
private fun setHintText(state: MutableState<String>, s: String) {
    state.value = s
}
private fun setSelectedName(state: MutableState<String>, s: String) {
    state.value = s
}
/**
 * Internal rather than private, so other files in this module can set the detail text and title.
 */
internal fun setDetailText(state: MutableState<String>, s: String) {
    state.value = s
}
internal fun setDetailTitle(state: MutableState<String>, s: String) {
    state.value = s
}
/**
 * Reading value inside a composition subscribes the caller, so it recomposes when the flag
 * changes.
 */
private fun readFirstFlag(state: State<Boolean>): Boolean = state.value
private fun readSecondFlag(state: State<Boolean>): Boolean = state.value
private fun readBitmap(state: State<Bitmap>): Bitmap = state.value
