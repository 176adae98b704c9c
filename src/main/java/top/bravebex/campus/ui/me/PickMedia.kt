/*
 * Saves a picked GIF or video on the IO dispatcher and clears the busy flag. On success it removes
 * the stored still photo, then writes the media spec as the background.
 */
package top.bravebex.campus.ui.me

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.bravebex.campus.ui.theme.AppearanceStore
import top.bravebex.campus.ui.theme.BackgroundPhoto
import top.bravebex.campus.ui.theme.UserMedia

/** 单张壁纸：gif 动图 / 视频，存本地，清掉静态图后把媒体写进设置。 */
internal suspend fun pickMedia(ctx: Context, uri: Uri, busy: MutableState<Boolean>, msg: MutableState<String>) {
    val kind = withContext(Dispatchers.IO) { pickMediaKind(ctx, uri) }
    busy.value = false
    // A null kind only sets the error text and leaves the background as it was. Otherwise the
    // photo is cleared before the new spec is written.
    if (kind == null) msg.value = "\u8fd9\u4e2a\u6587\u4ef6\u8bfb\u4e0d\u51fa\u6765\uff08\u53ea\u6536 gif \u548c mp4/webm \u89c6\u9891\uff0c" +
            "80MB \u4ee5\u5185\uff09"
    else { BackgroundPhoto.clear(ctx); AppearanceStore.setBackground(ctx, UserMedia.spec(kind)) }
}
