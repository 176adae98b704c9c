/*
 * Stores learning-resource favourites in the lib_pick table, keyed by url. It reads them newest
 * first, deletes them by url, converts catalog items into favourites with a normalised kind and a
 * matched course name, and sorts per-course rows with the comparators. Every database access goes
 * through the DAO's IO-thread read and write, and write notifies lib_pick observers.
 */
package top.bravebex.campus.data.library

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.data.local.Course
import top.bravebex.campus.data.local.rows
import top.bravebex.campus.net.CatalogItem

/** 学习库「我的收藏」：存到本机 lib_pick 表，按 url 去重。 */
object Library {
    /** 一条收藏。kind：video / doc / practice；note 是摘要，course 是所属课程名。 */
    data class LibPick(
        val url: String,
        val title: String,
        val kind: String = "doc",
        val source: String = "",
        val note: String = "",
        val course: String = "",
    )

    /** 资源目录「按课程」的一行：课程名、条数、对上的我的课。 */
    data class CourseRow(val name: String, val count: Int, val course: Course?)

    /** 新增的条数；已收藏的 url 不重复加。 */
    suspend fun add(db: CampusDb, picks: List<LibPick>): Int = db.dao().write("lib_pick") { d ->
        picks.count { p ->
            d.insertWithOnConflict("lib_pick", null, ContentValues().apply {
                // With CONFLICT_IGNORE, an insert whose url already exists returns -1, so count
                // only counts new rows. For example, 3 picks with 1 already saved returns 2.
                put("url", p.url); put("title", p.title); put("kind", p.kind); put("source", p.source)
                put("note", p.note); put("course", p.course); put("created_at", System.currentTimeMillis())
            }, SQLiteDatabase.CONFLICT_IGNORE) != -1L
        }
    }

    /** 全部收藏，新的在前。 */
    suspend fun picks(db: CampusDb): List<LibPick> = db.dao().read { d ->
        d.rawQuery("SELECT url, title, kind, source, note, course FROM lib_pick ORDER BY created_at DESC, rowid DESC", null).use { c ->
            c.rows { LibPick(it.getString(0), it.getString(1), it.getString(2), it.getString(3), it.getString(4), it.getString(5)) }
        }
    }

    /** 删掉这些 url 的收藏，返回删掉的条数。 */
    suspend fun unpick(db: CampusDb, urls: Set<String>): Int = db.dao().write("lib_pick") { d ->
        urls.sumOf { d.delete("lib_pick", "url = ?", arrayOf(it)) }
    }

    /**
     * Collects the urls into a set so "is this saved" checks are constant time.
     */
    fun pickedUrls(picks: List<LibPick>): Set<String> = picks.mapTo(HashSet()) { it.url }

    /** 资源目录的一项转成收藏；目录的 kind 归到收藏的三类。 */
    fun pickOf(item: CatalogItem, course: Course?): LibPick = LibPick(
        url = item.url,
        title = item.title,
        kind = kindOf(item.kind),
        source = item.source,
        note = item.note,
        course = course?.name ?: item.course,
    )

    /** 按名字对上我的课：先全名，再互相包含。 */
    fun matchCourse(courses: List<Course>, name: String): Course? {
        // A blank name matches nothing. Otherwise exact names win before the looser two-way
        // contains pass. For example, "Linear Algebra II" has no exact match but contains the
        // course name "Linear Algebra", so that course is returned; among several loose matches
        // the first in list order wins.
        val n = name.trim()
        if (n.isEmpty()) return null
        return courses.firstOrNull { it.name == n } ?: courses.firstOrNull { it.name.contains(n) || n.contains(it.name) }
    }

    /** 「按课程」的行：[mine] 为空时条数多的在前，否则按我的课的顺序；同序按名字。 */
    fun sortedRows(rows: List<CourseRow>, mine: List<Course>?): List<CourseRow> =
        rows.sortedWith(CourseRowsThenByName(if (mine == null) CourseRowsByCountDescending() else CourseRowsInCourseOrder(mine)))

    /**
     * Unknown catalog kinds fall back to "doc". For example, "exercise" becomes "practice",
     * "course" becomes "video" and "slides" becomes "doc".
     */
    private fun kindOf(kind: String): String = when (kind) {
        "video", "course" -> "video"
        "practice", "exercise", "problem" -> "practice"
        else -> "doc"
    }
}
