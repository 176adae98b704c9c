/*
 * Fetches the saved plan with CampusApi.plan, writes it locally through PlanApplier.apply, and
 * then stamps META_SYNCED_AT. sync always applies the plan. checkAndRefresh first compares the
 * plan's updatedAt with the META_CLOUD_AT value left by the last apply and skips the write when
 * they match. An API error is returned as is, and nothing local is written in that case.
 */
package top.bravebex.campus.data.remote

import android.content.Context
import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.data.local.Meta
import top.bravebex.campus.net.ApiResult
import top.bravebex.campus.net.CampusApi

/** 从云端拉已保存的计划写进本机库。只取云端现有内容，不触发教务重采。 */
object RemoteSync {
    const val META_SYNCED_AT = "plan_synced_at"

    /** 核对结果：fresh = 云端没变、本机未改写；否则 counts 是这次写入的数目。 */
    data class Freshness(val fresh: Boolean, val cloudAt: String, val counts: Map<String, Int> = emptyMap())

    /**
     * The default for at is taken when sync is called, before the request. It is stored only after
     * apply returns.
     */
    suspend fun sync(ctx: Context, db: CampusDb, api: CampusApi, token: String, at: String = PlanApplier.now()): ApiResult<PlanApplier.Result> =
        when (val r = api.plan(token)) {
            is ApiResult.Err -> r
            is ApiResult.Ok -> {
                val res = PlanApplier.apply(db, r.value)
                db.dao().metaPut(Meta(META_SYNCED_AT, at))
                ApiResult.Ok(res)
            }
        }

    /** 云端计划的版本与上次写入的相同就不动本机；不同则写入并记下同步时间。 */
    suspend fun checkAndRefresh(ctx: Context, db: CampusDb, api: CampusApi, token: String): ApiResult<Freshness> =
        when (val r = api.plan(token)) {
            is ApiResult.Err -> r
            is ApiResult.Ok -> {
                val cloudAt = r.value.updatedAt
                // Only a non-empty version equal to the stored one counts as fresh. For example, a
                // stored "" and a cloud "" still lead to a reapply.
                if (cloudAt.isNotEmpty() && cloudAt == db.dao().metaGet(PlanApplier.META_CLOUD_AT)) {
                    ApiResult.Ok(Freshness(true, cloudAt))
                } else {
                    val res = PlanApplier.apply(db, r.value)
                    // The sync time is written after apply, so a failing apply leaves the previous
                    // sync time in place.
                    db.dao().metaPut(Meta(META_SYNCED_AT, PlanApplier.now()))
                    ApiResult.Ok(Freshness(false, cloudAt, res.counts))
                }
            }
        }
}
