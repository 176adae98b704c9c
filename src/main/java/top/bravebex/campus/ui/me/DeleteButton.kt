/*
 * Draws a text button that, on click, clears the askDelete flag and then hands the coroutine
 * scope, API, database, context and every state holder it was given to doDeleteCred. The button
 * keeps no state of its own; every holder belongs to the caller.
 */
package top.bravebex.campus.ui.me

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.net.CampusApi
import top.bravebex.campus.school.EamsProfile

/**
 * Each state arrives as its MutableState holder rather than as a value, so doDeleteCred gets the
 * holders themselves and not snapshots of their current values.
 */
@Composable
internal fun DeleteButton(
    scope: CoroutineScope,
    api: CampusApi,
    db: CampusDb,
    context: Context,
    askDelete: MutableState<Boolean>,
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
    sid: MutableState<String>
) {
    // The click lambda is remembered and rebuilt only when scope, api, db or context changes; the
    // state holders it uses are the ones captured when it was built.
    val onClick = remember<() -> Unit>(scope, api, db, context) {
        {
            // askDelete is reset before doDeleteCred is called, so the flag is already false when
            // that call begins.
            askDelete.value = false
            doDeleteCred(
                scope = scope,
                api = api,
                db = db,
                context = context,
                token = token,
                busy = busy,
                msg = msg,
                source = source,
                syncedAt = syncedAt,
                autoCheck = autoCheck,
                autoCheckAt = autoCheckAt,
                updCheck = updCheck,
                updCheckAt = updCheckAt,
                resync = resync,
                eamsProfile = eamsProfile,
                eamsProfileAt = eamsProfileAt,
                name = name,
                sid = sid
            )
        }
    }
    // The button label means Delete.
    TextButton(onClick = onClick, content = { Text("删除") })
}
