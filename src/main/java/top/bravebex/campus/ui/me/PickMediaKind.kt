package top.bravebex.campus.ui.me

import android.content.Context
import android.net.Uri
import top.bravebex.campus.ui.theme.UserMedia

/** 把选中的文件存成应用壁纸媒体，返回其类型。读不出返回 null。 */
internal suspend fun pickMediaKind(ctx: Context, uri: Uri): UserMedia.Kind? = UserMedia.save(ctx, uri, UserMedia.Slot.APP)
