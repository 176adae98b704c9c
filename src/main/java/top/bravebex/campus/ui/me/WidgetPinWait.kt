/*
 * Polls the placed-widget count after a pin request and reports success as soon as the count
 * rises, updating the shared count and message either way.
 */
package top.bravebex.campus.ui.me

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

import top.bravebex.campus.widget.WidgetPin

/** 轮询"已放下的卡片数"，新增了就算放下。 */
internal suspend fun awaitWidgetPinned(app: Context, before: Int, placed: MutableIntState, pinMsg: MutableState<String>) {
    repeat(10) { // ≈6 秒
        delay(600)
        val n = WidgetPin.placedCount(app)
        if (n > before) {
            placed.intValue = n; pinMsg.value = "已添加到桌面 ✓"; return
        }
    }
    // On timeout the count is still reloaded, so the stored value matches the current number of
    // cards.
    placed.intValue = WidgetPin.placedCount(app); pinMsg.value = "没检测到新卡片；如果是你自己取消了，可再点一次"
}
