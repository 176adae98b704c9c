package top.bravebex.campus.ui.me

import top.bravebex.campus.net.ApiResult
import top.bravebex.campus.net.CampusApi
import top.bravebex.campus.net.TimetableSyncRes

/** 向服务器提交课表重采请求 */
internal suspend fun requestTimetableSync(api: CampusApi, t: String): ApiResult<TimetableSyncRes> =
    api.timetableSync(t)
