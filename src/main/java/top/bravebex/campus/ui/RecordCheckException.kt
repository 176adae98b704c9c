package top.bravebex.campus.ui

import top.bravebex.campus.CampusApplication
import top.bravebex.campus.data.remote.PlanApplier
import top.bravebex.campus.net.StudentError

/** 自动核对抛异常时同样记入核对记录，结果包成 Result。 */
internal suspend fun recordCheckException(
    app: CampusApplication,
    e: Exception,
) = runCatching { PlanApplier.recordCheck(app.db, "自动核对失败：${StudentError.tech(e)}") }
