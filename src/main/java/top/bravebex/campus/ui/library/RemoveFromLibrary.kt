/*
 * Removes one url from the saved picks on the IO dispatcher and maps the removed count to a status
 * message; -1 stands for a thrown error.
 */
package top.bravebex.campus.ui.library

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.bravebex.campus.data.library.Library
import top.bravebex.campus.data.local.CampusDb

/**
 * 从「我的收藏」移除（unpick）。
 * 在 IO 线程写库，再 [reloadAdded] 刷新已收藏集合。
 */
internal suspend fun removeFromLibrary(
    db: CampusDb,
    url: String,
    status: MutableState<String>,
    added: MutableState<Set<String>>,
) {
    val n = try {
        withContext(Dispatchers.IO) { Library.unpick(db, setOf(url)) }
    } catch (e: Throwable) {
        -1
    }
    status.value = when {
        n < 0 -> "移出失败，再点一次试试"
        n == 0 -> "这条已经不在清单里了"
        else -> "已从「学习库」移出"
    }
    // Runs whatever the outcome, including failure.
    reloadAdded(db, added)
}
