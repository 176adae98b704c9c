/*
 * Reads the timetable through a WebView. It caches the profile and records as a side effect,
 * clears or flushes cookies by the remember-login setting, then calls onTimetableJson. Any failure
 * other than cancellation becomes one fixed retry message, and busy and step are reset on every
 * exit.
 */
package top.bravebex.campus.school

import android.webkit.WebView

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import top.bravebex.campus.CampusApplication

/** 读取课表 JSON 并回传父级；失败时给出可重试的中文说明。 */
internal suspend fun loadTimetable(
    wv: WebView,
    gate: PageGate,
    profile: SchoolProfile,
    onTimetableJson: (String) -> Unit,
    readError: MutableState<String>,
    diagnostic: MutableState<String>,
    busy: MutableState<Boolean>,
    step: MutableState<String>,
) {
    try {
        val json = extractTimetableJson(wv, gate, profile)
        // 课表之外顺带缓存个人信息与记录：尽力而为、失败不影响课表返回。
        runCatching {
            // Without a CampusApplication there is no db, so caching is skipped. Errors here are
            // swallowed by runCatching.
            val db = (wv.context.applicationContext as? CampusApplication)?.db
                ?: return@runCatching
            extractEamsProfile(wv)?.let { SchoolProfileCache.save(db, it) }
            extractEamsRecords(wv)?.let { SchoolRecordsCache.save(db, it) }
        }
        // 未勾选记住登录时，成功拿到课表就清掉会话 Cookie。
        if (!SchoolSession.remembered(wv.context, profile)) {
            SchoolCookie.clearAll(wv, profile)
        } else {
            // 记住登录：将 Cookie 刷盘。
            SchoolSession.flush()
        }
        // The callback is inside try, so an exception it throws also sets readError.
        onTimetableJson(json)
    } catch (e: Exception) {
        // 协程被取消时重新抛出，让取消正常传播，而不是当成「未读到课表」。
        if (e is CancellationException) throw e
        readError.value = "暂未读到课表。若学校会话已过期，请在官方页面重新登录后重试；原课表未改变。"
    } finally {
        // This runs on cancellation too, so busy never stays true.
        busy.value = false
        step.value = ""
    }
}
