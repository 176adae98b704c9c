package top.bravebex.campus.ui.me

import android.content.Context
import android.net.Uri
import top.bravebex.campus.ui.theme.BackgroundPhoto

/** 把选中的照片存成文件，返回戳。读不出返回 null。 */
internal suspend fun pickedPhotoStamp(ctx: Context, uri: Uri): Long? = BackgroundPhoto.save(ctx, uri)
