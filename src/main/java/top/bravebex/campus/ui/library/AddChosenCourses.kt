/*
 * Builds one pick per selected catalog item, pairing it with a matching local course, then writes
 * the picks on the IO dispatcher. The returned count drives the status text, and reloadAdded runs
 * after every outcome.
 */
package top.bravebex.campus.ui.library

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.bravebex.campus.data.library.Library
import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.data.local.Course
import top.bravebex.campus.net.CatalogItem

/**
 * 「加入我的课单」—— 把勾选的公开课追加进本地 picks 清单。
 * 写库放到 IO 线程，结果为新增条数，失败按 -1 处理。
 */
internal suspend fun addChosenCourses(
    chosen: List<CatalogItem>,
    courses: MutableState<List<Course>>,
    db: CampusDb,
    status: MutableState<String>,
    picked: MutableState<Set<String>>,
    added: MutableState<Set<String>>,
) {
    // 先算好每门课与本地课程的匹配，再交给 IO 写库。
    val picks = chosen.map { c ->
        Library.pickOf(c, Library.matchCourse(courses.value, c.course))
    }
    // Any exception thrown while writing becomes -1, so it is reported as a status message and not
    // propagated.
    val n = try {
        withContext(Dispatchers.IO) { addPicks(db, picks) }
    } catch (e: Throwable) {
        -1
    }
    status.value = when {
        n < 0 -> "加入失败，再点一次试试"
        n == 0 -> "这些都已在你的清单里了"
        else -> "已加 $n 条，可在学习库的「我的收藏」查看"
    }
    // The selection is cleared only when something was added; on 0 or -1 it stays, so the user can
    // retry.
    if (n > 0) picked.value = emptySet()
    reloadAdded(db, added)
}
