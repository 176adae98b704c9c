package top.bravebex.campus.ui.me

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.data.remote.TokenStore
import top.bravebex.campus.net.ApiResult
import top.bravebex.campus.net.CampusApi
import top.bravebex.campus.school.CredentialVault
import top.bravebex.campus.school.EamsProfile

/** 退出登录：告诉服务器作废令牌（失败也无妨），清掉本机会话，「我的」页回到未登录。 */
internal fun doLogout(
    scope: CoroutineScope,
    api: CampusApi,
    db: CampusDb,
    context: Context,
    token: MutableState<String>,
    busy: MutableState<Boolean>,
    source: MutableState<String>,
    syncedAt: MutableState<String>,
    autoCheck: MutableState<String>,
    autoCheckAt: MutableState<String>,
    updCheck: MutableState<String>,
    updCheckAt: MutableState<Long>,
    resync: MutableState<String>,
    eamsProfile: MutableState<EamsProfile?>,
    eamsProfileAt: MutableState<String>,
    name: MutableState<String>,
    sid: MutableState<String>,
    msg: MutableState<String>,
) {
    busy.value = true
    scope.launch {
        if (token.value.isNotEmpty()) api.logout(token.value)
        withContext(Dispatchers.IO) { TokenStore.clear(context) }
        resetMe(token, source, syncedAt, autoCheck, autoCheckAt, updCheck, updCheckAt, resync, eamsProfile, eamsProfileAt, name, sid)
        msg.value = "已退出登录"
        busy.value = false
    }
}

/** 删除账号：服务器删掉账号后，清掉本机会话和保存的学校账号密码；服务器没删成就什么也不动。 */
internal fun doDeleteCred(
    scope: CoroutineScope,
    api: CampusApi,
    db: CampusDb,
    context: Context,
    token: MutableState<String>,
    busy: MutableState<Boolean>,
    msg: MutableState<String>,
    source: MutableState<String>,
    syncedAt: MutableState<String>,
    autoCheck: MutableState<String>,
    autoCheckAt: MutableState<String>,
    updCheck: MutableState<String>,
    updCheckAt: MutableState<Long>,
    resync: MutableState<String>,
    eamsProfile: MutableState<EamsProfile?>,
    eamsProfileAt: MutableState<String>,
    name: MutableState<String>,
    sid: MutableState<String>,
) {
    busy.value = true
    scope.launch {
        when (val r = api.deleteAccount(token.value)) {
            is ApiResult.Err -> msg.value = "删除没成功：${r.message}"
            is ApiResult.Ok -> {
                withContext(Dispatchers.IO) {
                    TokenStore.clear(context)
                    CredentialVault.clear(context)
                }
                resetMe(token, source, syncedAt, autoCheck, autoCheckAt, updCheck, updCheckAt, resync, eamsProfile, eamsProfileAt, name, sid)
                msg.value = "账号已删除"
            }
        }
        busy.value = false
    }
}

private fun resetMe(
    token: MutableState<String>, source: MutableState<String>, syncedAt: MutableState<String>,
    autoCheck: MutableState<String>, autoCheckAt: MutableState<String>, updCheck: MutableState<String>,
    updCheckAt: MutableState<Long>, resync: MutableState<String>, eamsProfile: MutableState<EamsProfile?>,
    eamsProfileAt: MutableState<String>, name: MutableState<String>, sid: MutableState<String>,
) {
    listOf(token, source, syncedAt, autoCheck, autoCheckAt, updCheck, resync, eamsProfileAt, name, sid).forEach { it.value = "" }
    updCheckAt.value = 0L
    eamsProfile.value = null
}
