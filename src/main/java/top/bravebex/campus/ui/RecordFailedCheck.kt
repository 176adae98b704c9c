package top.bravebex.campus.ui

import top.bravebex.campus.CampusApplication
import top.bravebex.campus.data.remote.PlanApplier
import top.bravebex.campus.net.ApiResult

/** 自动核对返回错误时，把错误信息记入核对记录。 */
internal suspend fun recordFailedCheck(
    app: CampusApplication,
    r: ApiResult.Err,
) = PlanApplier.recordCheck(app.db, "自动核对失败：${r.message}")
