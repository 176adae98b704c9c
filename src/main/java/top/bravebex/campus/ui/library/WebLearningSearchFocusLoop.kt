/*
 * Watches pointer input without end and, whenever a pointer lifts outside the search field,
 * force-clears focus, parks it on a sink and hides the keyboard. The field bounds and container
 * origin are read from shared state on every release, so they must hold current layout values.
 */
package top.bravebex.campus.ui.library

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class WebLearningSearchFocusLoop(
    private val focus: FocusManager,
    private val focusSink: FocusRequester,
    private val keyboard: SoftwareKeyboardController?,
    private val searchBounds: MutableState<Rect>,
    private val containerOrigin: MutableState<Offset>
) {
    /**
     * Returns only when the enclosing pointer-input coroutine is cancelled.
     */
    suspend operator fun AwaitPointerEventScope.invoke() {
        while (true) {
            // The Final pass sees each event after children have handled it.
            val event = awaitPointerEvent(PointerEventPass.Final)
            // A pointer released outside the search field drops focus and hides the keyboard.
            val change = event.changes.firstOrNull { !it.pressed && it.previousPressed }
            if (change != null &&
                !searchBounds.value.contains(containerOrigin.value + change.position)
            ) {
                focus.clearFocus(force = true)
                focusSink.requestFocus()
                keyboard?.hide()
            }
        }
    }
}
