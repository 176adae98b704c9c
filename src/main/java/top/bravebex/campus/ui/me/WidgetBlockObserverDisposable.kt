/*
 * A Compose DisposableEffect result that removes its lifecycle observer from the owner when the
 * effect is disposed.
 */
package top.bravebex.campus.ui.me

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class WidgetBlockObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
