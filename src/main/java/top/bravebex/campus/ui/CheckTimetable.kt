package top.bravebex.campus.ui

import android.content.Context
import top.bravebex.campus.CampusApplication
import top.bravebex.campus.data.remote.RemoteSync
import top.bravebex.campus.net.CampusApi

/** 用 token 向云端核对课表新鲜度并刷新，返回 ApiResult<Freshness>。 */
internal suspend fun checkTimetable(
    appCtx: Context,
    app: CampusApplication,
    token: String,
) = RemoteSync.checkAndRefresh(appCtx, app.db, CampusApi(), token)
