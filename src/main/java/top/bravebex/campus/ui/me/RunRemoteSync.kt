package top.bravebex.campus.ui.me

import android.content.Context
import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.data.remote.PlanApplier
import top.bravebex.campus.data.remote.RemoteSync
import top.bravebex.campus.net.ApiResult
import top.bravebex.campus.net.CampusApi

/** 执行远程同步，其余参数取默认值 */
internal suspend fun runRemoteSync(context: Context, db: CampusDb, api: CampusApi, t: String): ApiResult<PlanApplier.Result> =
    RemoteSync.sync(context, db, api, t)
