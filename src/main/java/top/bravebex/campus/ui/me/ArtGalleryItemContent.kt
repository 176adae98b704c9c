/*
 * Draws one cell of the art gallery grid and starts a save when it is tapped. busyId is shared by
 * every cell, so while any save is in progress further taps are ignored, and only the matching
 * cell is shown busy; msg carries the status line. A tap records the job with MediaJob and
 * MediaNotify, then launches finishSave in coroutineScope, handing it the same busyId and msg
 * states.
 */
package top.bravebex.campus.ui.me

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.bravebex.campus.widget.ArtItem

internal class ArtGalleryItemContent(
    private val items: List<ArtItem>,
    private val ctx: Context,
    private val coroutineScope: CoroutineScope,
    private val target: String,
    private val onClose: () -> Unit,
    private val busyId: MutableState<String?>,
    private val msg: MutableState<String?>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val item: ArtItem = items[index]
        val isBusy = busyId.value == item.id
        // busyId and msg are not remember keys; they are read when the click runs, so the cached
        // lambda still sees their current values.
        val onClick: () -> Unit =
            remember(item, ctx, coroutineScope, target, onClose) {
                {
                    if (busyId.value != null) {
                        Unit
                    } else {
                        busyId.value = item.id
                        // Only animated items get a status message; a still image clears any
                        // earlier one.
                        msg.value = if (item.animated) "正在后台下载这段动图…可以离开这一页，下载不会中断" else null
                        MediaJob.start(item.id, item.title.ifBlank { if (item.animated) "动图" else "图片" })
                        MediaNotify.start(
                            ctx,
                            if (item.animated) "正在保存动图到本机（关掉 App 也会继续）" else "正在保存图片到本机",
                            "校园助手 · 素材下载"
                        )
                        // Each click gets its own flag, which finishSave receives.
                        val bad = Ref.BooleanRef()
                        coroutineScope.launch {
                            finishSave(
                                ctx,
                                item,
                                onClose,
                                bad,
                                target,
                                busyId,
                                msg
                            )
                        }
                    }
                }
            }
        ArtCard(item, isBusy, onClick)
    }
}
