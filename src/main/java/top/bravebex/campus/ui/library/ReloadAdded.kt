package top.bravebex.campus.ui.library

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.bravebex.campus.data.local.CampusDb

/** 重读清单里已有的 url，资源目录据此标出「已在清单」。 */
internal suspend fun reloadAdded(db: CampusDb, added: MutableState<Set<String>>) {
    added.value = withContext(Dispatchers.IO) { LoadPickedUrls(db)(this) }
}
