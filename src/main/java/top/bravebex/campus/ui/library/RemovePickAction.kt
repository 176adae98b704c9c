/*
 * Marks a pick for removal by storing it in removeState; UnpickButton sets that state back to null
 * after a successful unpick.
 */
package top.bravebex.campus.ui.library

import androidx.compose.runtime.MutableState
import top.bravebex.campus.data.library.Library

private class RemovePickAction(
    private val pick: Library.LibPick,
    private val removeState: MutableState<Library.LibPick?>,
) : () -> Unit {
    override fun invoke() {
        removeState.value = pick
    }
}
