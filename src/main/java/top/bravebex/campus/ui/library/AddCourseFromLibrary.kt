/*
 * Needs a stored token, sends the course name to the server, and on success runs a remote sync
 * before choosing the status text; the created flag picks between the two success messages.
 */
package top.bravebex.campus.ui.library

import android.content.Context
import androidx.compose.runtime.MutableState
import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.data.remote.RemoteSync
import top.bravebex.campus.data.remote.TokenStore
import top.bravebex.campus.net.ApiResult
import top.bravebex.campus.net.CampusApi

/**
 * 「加入我的课程」—— 登录后把一门课加到远端课程，再同步一次远端数据，
 * 并把结果写进状态栏。
 */
internal suspend fun addCourseFromLibrary(
    ctx: Context,
    api: CampusApi,
    name: String,
    db: CampusDb,
    status: MutableState<String>,
    tick: MutableState<Int>,
) {
    val token = TokenStore.token(ctx)
    // A null or blank token returns before any network call, and tick is not changed.
    if (token.isNullOrBlank()) {
        status.value = "先登录才能加入课程"
        return
    }
    val msg = when (val r = api.libraryPick(token, name)) {
        is ApiResult.Err -> r.message
        is ApiResult.Ok -> when (RemoteSync.sync(ctx, db, api, token)) {
            is ApiResult.Ok -> if (r.value.created) "已加入我的课程：$name" else "「$name」早就在你的课表里了"
            is ApiResult.Err -> "已加入，但计划没刷下来。暂时无法完成，请稍后重试"
        }
    }
    status.value = msg
    // Every path that reached the request bumps tick.
    tick.value = tick.value + 1
}
