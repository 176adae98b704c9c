/*
 * Click action that stores the pick's url in the shared browserState, replacing any url already
 * there.
 */
package top.bravebex.campus.ui.library

import androidx.compose.runtime.MutableState
import top.bravebex.campus.data.library.Library

private class OpenPickAction(
    private val pick: Library.LibPick,
    private val browserState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        browserState.value = pick.url
    }
}
