/*
 * Local SQLite storage. It defines the row types, a helper that creates every table at schema
 * version 1, and CampusDao, which runs reads and single-transaction writes on Dispatchers.IO. Each
 * table name has a counter in a MutableStateFlow. write bumps the counters of the tables it is
 * given once the transaction ends, and watch turns each counter value into a fresh query, so Flows
 * re-emit after writes. A write must list every table it changes, or observers of the unlisted
 * ones will not refresh. Cursor helpers at the end turn rows into lists.
 */
package top.bravebex.campus.data.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import top.bravebex.campus.net.PlanItem

/** 一条键值状态（meta 表）。 */
data class Meta(val key: String, val value: String)

/** 一门课。credits 未知为 0；category 如「必修」「选修」。source：eams / manual / cloud。 */
data class Course(
    val id: Int = 0,
    val name: String,
    val teacher: String? = null,
    val credits: Double = 0.0,
    val category: String? = null,
    val source: String = "manual",
)

/**
 * 一次上课安排：星期 day（周一 = 1）、起止节次、上课周、教室。
 * 学校给了精确作息时，start_time / end_time 为「HH:mm」，否则按节次查表。
 */
data class Slot(
    val id: Int = 0,
    val course_id: Int?,
    val day: Int,
    val start_node: Int,
    val end_node: Int,
    val weeks: Set<Int>,
    val room: String? = null,
    val start_time: String? = null,
    val end_time: String? = null,
    val source: String = "manual",
)

/** 课表的三类来源：教务导入、手动、云端计划。 */
val TIMETABLE_SOURCES = setOf("eams", "manual", "cloud")

/** 本机数据库：一个 SQLiteOpenHelper，所有读写经 [dao]。 */
class CampusDb(ctx: Context, name: String? = "campus.db") : SQLiteOpenHelper(ctx, name, null, 1) {
    /**
     * One DAO per helper, so every caller shares the same counters.
     */
    private val dao = CampusDao(this)
    fun dao(): CampusDao = dao

    override fun onCreate(db: SQLiteDatabase) {
        // Runs only when the database file is first created. Column names here must match the
        // DAO's queries and ContentValues keys.
        listOf(
            "CREATE TABLE meta(key TEXT PRIMARY KEY, value TEXT NOT NULL)",
            "CREATE TABLE course(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, teacher TEXT, credits REAL NOT NULL DEFAULT 0, category TEXT, source TEXT NOT NULL)",
            "CREATE TABLE slot(id INTEGER PRIMARY KEY AUTOINCREMENT, course_id INTEGER, day INTEGER NOT NULL, start_node INTEGER NOT NULL, end_node INTEGER NOT NULL, weeks TEXT NOT NULL, room TEXT, start_time TEXT, end_time TEXT, source TEXT NOT NULL)",
            "CREATE TABLE plan_event(id INTEGER PRIMARY KEY AUTOINCREMENT, day TEXT NOT NULL, start TEXT NOT NULL, `end` TEXT NOT NULL, title TEXT NOT NULL, note TEXT, done INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL)",
            "CREATE TABLE self_study(id INTEGER PRIMARY KEY AUTOINCREMENT, weekday INTEGER NOT NULL, kind TEXT NOT NULL, start TEXT NOT NULL, `end` TEXT NOT NULL, place TEXT)",
            "CREATE TABLE task(id INTEGER PRIMARY KEY AUTOINCREMENT, `key` TEXT NOT NULL, title TEXT NOT NULL, track TEXT NOT NULL, why TEXT NOT NULL, priority INTEGER NOT NULL, cadence TEXT NOT NULL, weekday INTEGER, deliverable TEXT NOT NULL, source TEXT NOT NULL)",
            "CREATE TABLE study_step(id INTEGER PRIMARY KEY AUTOINCREMENT, task_id INTEGER NOT NULL, seq INTEGER NOT NULL, text TEXT NOT NULL, minutes INTEGER NOT NULL DEFAULT 0, kind TEXT, done_day TEXT)",
            "CREATE TABLE lib_pick(url TEXT PRIMARY KEY, title TEXT NOT NULL, kind TEXT NOT NULL, source TEXT NOT NULL, note TEXT NOT NULL, course TEXT NOT NULL, created_at INTEGER NOT NULL)",
        ).forEach(db::execSQL)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}

/** 数据访问：suspend 读写在 IO 线程；Flow 在对应表每次写入后重新发出。 */
class CampusDao internal constructor(private val helper: CampusDb) {
    /**
     * One counter per table name, created lazily. Guarded by synchronized because version is
     * reached from different IO threads.
     */
    private val versions = HashMap<String, MutableStateFlow<Int>>()

    private fun version(table: String) = synchronized(versions) { versions.getOrPut(table) { MutableStateFlow(0) } }

    /**
     * Incrementing matters because a StateFlow ignores a value equal to its current one.
     */
    internal fun changed(vararg tables: String) = tables.forEach { t -> version(t).update { it + 1 } }

    /**
     * The StateFlow emits its current value straight away, so a collector gets the present rows
     * first and then one re-query per change. flowOn keeps those queries off the caller's thread.
     */
    private fun <T> watch(table: String, read: (SQLiteDatabase) -> T): Flow<T> =
        version(table).map { read(helper.readableDatabase) }.flowOn(Dispatchers.IO)

    internal suspend fun <T> read(block: (SQLiteDatabase) -> T): T =
        withContext(Dispatchers.IO) { block(helper.readableDatabase) }

    /** 一个事务里写，完成后通知 [tables] 的观察者。 */
    internal suspend fun <T> write(vararg tables: String, block: (SQLiteDatabase) -> T): T =
        withContext(Dispatchers.IO) {
            // The block's writes only commit if it returns normally; if it throws, endTransaction
            // rolls them back.
            val db = helper.writableDatabase
            db.beginTransaction()
            try {
                block(db).also { db.setTransactionSuccessful() }
            } finally {
                // changed runs in finally, so observers also re-query after a failed write and see
                // the unchanged data.
                db.endTransaction()
                changed(*tables)
            }
        }

    // ── meta ──
    suspend fun metaGet(key: String): String? = read { db ->
        db.rawQuery("SELECT value FROM meta WHERE key = ?", arrayOf(key)).use { if (it.moveToFirst()) it.getString(0) else null }
    }

    /**
     * A single row goes through the same batch path, in one transaction.
     */
    suspend fun metaPut(row: Meta) = putMeta(listOf(row))

    /**
     * CONFLICT_REPLACE makes this an upsert: an existing key gets the new value.
     */
    suspend fun putMeta(rows: List<Meta>) = write("meta") { db ->
        rows.forEach { db.insertWithOnConflict("meta", null, ContentValues().apply { put("key", it.key); put("value", it.value) }, SQLiteDatabase.CONFLICT_REPLACE) }
    }

    /** [table] 的行数（看板的统计卡用）。 */
    suspend fun count(table: String): Int = read { DatabaseUtils.queryNumEntries(it, table).toInt() }

    // ── courses and slots ──
    fun courses(): Flow<List<Course>> = watch("course") { coursesIn(it) }

    fun slots(): Flow<List<Slot>> = watch("slot") { slotsIn(it, null, null) }

    /**
     * A null id uses IS NULL, because "course_id = ?" never matches NULL in SQL.
     */
    fun slotsOfCourse(courseId: Int?): Flow<List<Slot>> = watch("slot") {
        if (courseId == null) slotsIn(it, "course_id IS NULL", null) else slotsIn(it, "course_id = ?", arrayOf(courseId.toString()))
    }

    suspend fun coursesOnce(): List<Course> = read { coursesIn(it) }

    suspend fun slotsOnce(): List<Slot> = read { slotsIn(it, null, null) }

    /** 换掉一类来源（[sources]）的全部课和安排，写入新的课及其安排；返回写入的课数与安排数。 */
    suspend fun replaceTimetable(sources: Set<String>, entries: List<Pair<Course, List<Slot>>>): Pair<Int, Int> =
        write("course", "slot") { db ->
            val marks = sources.joinToString(",") { "?" }
            // Sources become positional arguments. For example, {eams, cloud} gives "source IN
            // (?,?)" with args [eams, cloud].
            val args = sources.toTypedArray()
            // With no sources nothing is deleted, and the new entries are added alongside the
            // existing rows.
            if (sources.isNotEmpty()) {
                // Slots are removed by their own source column, not through their course. Slots
                // with another source stay even if their course is deleted.
                db.delete("slot", "source IN ($marks)", args)
                db.delete("course", "source IN ($marks)", args)
            }
            var slots = 0
            for ((course, courseSlots) in entries) {
                // The new course id is written into each of its slots, so any course_id they
                // arrive with is ignored. For example, two courses with 3 and 1 slots return (2,
                // 4).
                val id = db.insertOrThrow("course", null, courseValues(course))
                courseSlots.forEach { db.insertOrThrow("slot", null, slotValues(it.copy(course_id = id.toInt()))); slots++ }
            }
            entries.size to slots
        }

    // ── self-study ──
    suspend fun selfStudies(): List<SelfStudy> = read { db ->
        db.rawQuery("SELECT id, weekday, kind, start, `end`, place FROM self_study ORDER BY weekday, start", null).use { c ->
            c.rows { SelfStudy(it.getInt(0), it.getInt(1), it.getString(2), it.getString(3), it.getString(4), it.getStringOrNull(5)) }
        }
    }

    /**
     * Replaces the whole table. Rows with a non-zero id keep it; id 0 lets SQLite assign one.
     */
    suspend fun putSelfStudies(rows: List<SelfStudy>) = write("self_study") { db ->
        db.delete("self_study", null, null)
        rows.forEach { s ->
            db.insertOrThrow("self_study", null, ContentValues().apply {
                if (s.id != 0) put("id", s.id)
                put("weekday", s.weekday); put("kind", s.kind); put("start", s.start); put("end", s.end); put("place", s.place)
            })
        }
    }

    // ── study tasks and their steps ──
    /**
     * 换掉来源为 [source] 的全部任务及其步骤（云端计划为 "cloud"，入门模块为 "module:<id>"），
     * 写入 [items]，步骤按顺序编号；返回写入的任务数。
     */
    suspend fun replaceTasks(source: String, items: List<PlanItem>): Int = write("task", "study_step") { db ->
        db.delete("study_step", "task_id IN (SELECT id FROM task WHERE source = ?)", arrayOf(source))
        // Tasks are removed after their steps, because the step delete finds its rows through task
        // ids in this table.
        db.delete("task", "source = ?", arrayOf(source))
        for (t in items) {
            val id = db.insertOrThrow("task", null, ContentValues().apply {
                put("key", t.key); put("title", t.title); put("track", t.track); put("why", t.why); put("priority", t.priority)
                put("cadence", t.cadence); put("weekday", t.weekday); put("deliverable", t.deliverable); put("source", source)
            })
            // Steps are numbered from 1 in list order; for example, ["read", "note"] gets seq 1
            // and 2. minutes uses the column default.
            t.steps.forEachIndexed { i, text ->
                db.insertOrThrow("study_step", null, ContentValues().apply { put("task_id", id); put("seq", i + 1); put("text", text) })
            }
        }
        // Returns the number of tasks, not steps.
        items.size
    }

    /** 清空全部任务和步骤。 */
    suspend fun clearTasks() = write("task", "study_step") { db ->
        db.delete("study_step", null, null)
        // Clears every source, cloud and module packs alike.
        db.delete("task", null, null)
    }

    // ── agenda ──
    fun plansOn(day: String): Flow<List<PlanEvent>> = watch("plan_event") { plansIn(it, "day = ?", arrayOf(day)) }

    fun allPlans(): Flow<List<PlanEvent>> = watch("plan_event") { plansIn(it, null, null) }

    suspend fun plansOnce(day: String): List<PlanEvent> = read { plansIn(it, "day = ?", arrayOf(day)) }

    /** id 为 0 时新增一条（id 自动生成），否则按 id 覆盖。 */
    suspend fun putPlan(e: PlanEvent) = write("plan_event") { db ->
        db.insertWithOnConflict("plan_event", null, ContentValues().apply {
            // Id 0 leaves the column out so AUTOINCREMENT assigns one. A non-zero id makes
            // CONFLICT_REPLACE delete the existing row with that id and insert this one.
            if (e.id != 0) put("id", e.id)
            put("day", e.day); put("start", e.start); put("end", e.end); put("title", e.title)
            put("note", e.note); put("done", e.done); put("created_at", e.created_at)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    suspend fun deletePlan(id: Int) = write("plan_event") { it.delete("plan_event", "id = ?", arrayOf(id.toString())) }

    /**
     * Returns the number of rows updated, which is 0 for an unknown id.
     */
    suspend fun setPlanDone(id: Int, done: Int) = write("plan_event") { db ->
        db.update("plan_event", ContentValues().apply { put("done", done) }, "id = ?", arrayOf(id.toString()))
    }

    /**
     * Ordering by id keeps insertion order, which for an import is the order the courses arrived
     * in.
     */
    private fun coursesIn(db: SQLiteDatabase): List<Course> =
        db.rawQuery("SELECT id, name, teacher, credits, category, source FROM course ORDER BY id", null).use { c ->
            c.rows { Course(it.getInt(0), it.getString(1), it.getStringOrNull(2), it.getDouble(3), it.getStringOrNull(4), it.getString(5)) }
        }

    /**
     * The where text is put straight into the SQL; values must come through args as ?
     * placeholders.
     */
    private fun slotsIn(db: SQLiteDatabase, where: String?, args: Array<String>?): List<Slot> =
        db.rawQuery("SELECT id, course_id, day, start_node, end_node, weeks, room, start_time, end_time, source FROM slot ${where?.let { "WHERE $it" } ?: ""} ORDER BY day, start_node", args).use { c ->
            c.rows {
                // weeks is stored as comma-separated text. For example, "1,3,5" reads back as {1,
                // 3, 5}; pieces that are not numbers are dropped, and "" gives an empty set.
                Slot(
                    it.getInt(0), if (it.isNull(1)) null else it.getInt(1), it.getInt(2), it.getInt(3), it.getInt(4),
                    it.getString(5).split(',').mapNotNull(String::toIntOrNull).toSet(),
                    it.getStringOrNull(6), it.getStringOrNull(7), it.getStringOrNull(8), it.getString(9),
                )
            }
        }

    /**
     * day and start are text columns, so they sort as strings. That matches time order only for
     * fixed-width values such as yyyy-MM-dd and HH:mm.
     */
    private fun plansIn(db: SQLiteDatabase, where: String?, args: Array<String>?): List<PlanEvent> =
        db.rawQuery("SELECT id, day, start, `end`, title, note, done, created_at FROM plan_event ${where?.let { "WHERE $it" } ?: ""} ORDER BY day, start, id", args).use { c ->
            c.rows { PlanEvent(it.getInt(0), it.getString(1), it.getString(2), it.getString(3), it.getString(4), it.getStringOrNull(5), it.getInt(6), it.getLong(7)) }
        }

    private fun courseValues(c: Course) = ContentValues().apply {
        put("name", c.name); put("teacher", c.teacher); put("credits", c.credits); put("category", c.category); put("source", c.source)
    }

    private fun slotValues(s: Slot) = ContentValues().apply {
        put("course_id", s.course_id); put("day", s.day); put("start_node", s.start_node); put("end_node", s.end_node)
        // Weeks are sorted before joining, so {5, 1, 3} is stored as "1,3,5", the form slotsIn
        // splits back.
        put("weeks", s.weeks.sorted().joinToString(",")); put("room", s.room)
        put("start_time", s.start_time); put("end_time", s.end_time); put("source", s.source)
    }
}

/**
 * getString alone does not tell a NULL apart from a value, so the null check comes first.
 */
internal fun Cursor.getStringOrNull(i: Int): String? = if (isNull(i)) null else getString(i)

internal inline fun <T> Cursor.rows(read: (Cursor) -> T): List<T> {
    // count is used only to size the list. moveToNext starts from the current position, so the
    // cursor must still be before its first row or leading rows are skipped.
    val out = ArrayList<T>(count)
    while (moveToNext()) out += read(this)
    return out
}
