/*
 * Holds the owner and observer it is given and detaches that observer from the owner's lifecycle
 * when Compose disposes the effect.
 */
package top.bravebex.campus.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** DisposableEffect 的清理结果：dispose 时把 observer 从 lifecycleOwner 的 lifecycle 上移除。 */
class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
