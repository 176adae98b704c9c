/*
 * Saves a picked photo on the IO dispatcher, then clears the busy flag and either reports a read
 * failure or stores the returned stamp as a photo background.
 */
package top.bravebex.campus.ui.me

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.bravebex.campus.ui.theme.AppearanceStore

/** 单张壁纸：静态图存本地，戳写进壁纸设置。 */
internal suspend fun pickImage(ctx: Context, uri: Uri, busy: MutableState<Boolean>, msg: MutableState<String>) {
    val stamp = withContext(Dispatchers.IO) { pickedPhotoStamp(ctx, uri) }
    // Cleared on both outcomes, and only after the IO work has returned.
    busy.value = false
    // A null stamp leaves the current background unchanged.
    if (stamp == null) msg.value = "\u8fd9\u5f20\u56fe\u8bfb\u4e0d\u51fa\u6765\uff0c\u6362\u4e00\u5f20\u8bd5\u8bd5"
    else AppearanceStore.setBackground(ctx, "photo:$stamp")
}
