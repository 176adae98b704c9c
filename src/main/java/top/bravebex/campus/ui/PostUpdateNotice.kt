package top.bravebex.campus.ui

import android.content.Context
import top.bravebex.campus.update.UpdateManifest
import top.bravebex.campus.update.UpdateNotify

/** 发出新版本通知，返回 UpdateNotify.post 的结果。 */
internal fun postUpdateNotice(
    appCtx: Context,
    m: UpdateManifest,
    version: String,
): Boolean = UpdateNotify.post(appCtx, m, version)
