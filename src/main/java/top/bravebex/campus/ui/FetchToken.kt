package top.bravebex.campus.ui

import android.content.Context
import top.bravebex.campus.data.remote.TokenStore

/** 读取保存的 token。 */
internal fun fetchToken(appCtx: Context) = TokenStore.token(appCtx)
