/*
 * Ends a lifecycle observation: when the Compose effect is disposed, the observer is detached from
 * the owner's lifecycle so events stop arriving.
 */
package top.bravebex.campus.ui.today

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** SoupCard 的 DisposableEffect 释放：从生命周期中移除观察者。 */
class SoupCardDisposer(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
