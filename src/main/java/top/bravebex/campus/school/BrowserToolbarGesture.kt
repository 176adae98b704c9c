/*
 * Turns single-finger vertical drags on a view into a 0..1 value passed to progress. ACTION_DOWN
 * resets the gesture state. Each MOVE first waits until the drag passes slop and is mostly
 * vertical, then locks a direction and feeds each delta through a reversal buffer. UP, CANCEL or a
 * second finger calls settle, which animates fraction to 0 or 1. fraction carries over between
 * gestures, and restore jumps it back to 1.
 */
package top.bravebex.campus.school

import android.animation.ValueAnimator
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs

/**
 * 按竖直拖动推动工具栏进度 fraction（0..1）：下拖增大、上拖减小，
 * 松手后动画补完到一端。横滑超过 slop 即放弃，多指取消；
 * 竖直锁定后反向需累计超过两倍 slop 才换向。
 */
class BrowserToolbarGesture(
    view: View,
    private val blocked: () -> Boolean = { false },
    private val travel: Float = view.resources.displayMetrics.density * 48f,
    private val progress: (Float) -> Unit,
) : View.OnTouchListener {
    private val slop = ViewConfiguration.get(view.context).scaledTouchSlop.toFloat()
    // x and y hold the last raw position. sumX and sumY hold the total movement since ACTION_DOWN.
    private var x = 0f
    private var y = 0f
    private var sumX = 0f
    private var sumY = 0f
    // Movement against the locked direction that has not yet been applied.
    private var reverse = 0f
    private var vertical = false
    private var direction = 0
    // Starts true, so MOVE events that arrive without a DOWN are ignored.
    private var cancelled = true
    private var animator: ValueAnimator? = null
    private var fraction = 1f

    // Stops any animation and any drag in progress, then shows the fully open state.
    fun restore() {
        animator?.cancel()
        cancelled = true
        publish(1f)
    }

    private fun publish(value: Float) {
        fraction = value.coerceIn(0f, 1f)
        progress(fraction)
    }

    private fun settle() {
        // Direction 1 goes to 1 and -1 goes to 0. With no lock (direction 0), the nearer end wins:
        // for example, 0.4 settles to 0.
        val target = if (direction > 0 || (direction >= 0 && fraction >= .5f)) 1f else 0f
        animator?.cancel()
        // The previous animator is cancelled so that two animations don't both publish.
        animator = ValueAnimator.ofFloat(fraction, target).apply {
            duration = 160
            addUpdateListener { publish(it.animatedValue as Float) }
            start()
        }
    }

    override fun onTouch(v: View, e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                animator?.cancel()
                x = e.rawX
                y = e.rawY
                sumX = 0f
                sumY = 0f
                vertical = false
                direction = 0
                reverse = 0f
                // When blocked is true at DOWN, the whole gesture is ignored.
                cancelled = blocked()
            }
            MotionEvent.ACTION_MOVE -> {
                // A second finger or becoming blocked during the drag stops tracking without
                // settling.
                if (e.pointerCount != 1 || blocked()) {
                    cancelled = true
                    return false
                }
                if (cancelled) return false
                val dx = e.rawX - x
                val dy = e.rawY - y
                x = e.rawX
                y = e.rawY
                sumX += dx
                sumY += dy
                if (!vertical) {
                    if (abs(sumX) > slop && abs(sumX) > abs(sumY)) {
                        cancelled = true
                        return false
                    }
                    // Locking needs |sumY| > slop and |sumY| > 1.5·|sumX|. With slop 8, sumY 12
                    // and sumX 6 lock, because 12 > 9.
                    if (abs(sumY) <= slop || abs(sumY) <= abs(sumX) * 1.5f) return false
                    vertical = true
                    direction = if (sumY > 0) 1 else -1
                    // Slop is subtracted so progress starts at the threshold. With slop 8, sumY 12
                    // and travel 144, fraction rises by 4/144.
                    publish(fraction + (sumY - direction * slop) / travel)
                } else {
                    val next = when {
                        dy > 0f -> 1
                        dy < 0f -> -1
                        else -> 0
                    }
                    when {
                        next == direction -> {
                            // Movement in the same direction first cancels any buffered reverse
                            // travel. Only the surplus moves fraction.
                            val sum = reverse + dy
                            if (direction * sum > 0f) {
                                reverse = 0f
                                publish(fraction + sum / travel)
                            } else {
                                reverse = sum
                            }
                        }
                        next != 0 -> {
                            reverse += dy
                            // The direction flips only after 2·slop of reverse travel, and only
                            // the excess is applied. With slop 8 and -20 accumulated, the change
                            // is (-20+16)/travel.
                            if (abs(reverse) > slop * 2f) {
                                direction = next
                                publish(fraction + (reverse - direction * slop * 2f) / travel)
                                reverse = 0f
                            }
                        }
                    }
                }
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // Settles even if no direction was locked, which then picks the nearer end.
                cancelled = true
                settle()
            }
            MotionEvent.ACTION_UP -> {
                // A tap or a drag that never locked leaves fraction unchanged.
                if (!cancelled && vertical) settle()
                cancelled = true
            }
            MotionEvent.ACTION_CANCEL -> {
                if (!cancelled) settle()
                cancelled = true
            }
        }
        // Always false, so the view's own onTouchEvent still runs. Later events arrive only if
        // that handler consumes ACTION_DOWN.
        return false
    }
}
