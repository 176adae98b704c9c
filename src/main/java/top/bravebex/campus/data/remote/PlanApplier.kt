/*
 * Turns a downloaded cloud plan into local database rows and records a few local milestones in the
 * meta table. apply maps each cloud course and its slots into Course and Slot rows tagged "cloud",
 * replaces the timetable and cloud tasks through the dao, and then stores the plan's updatedAt
 * under META_CLOUD_AT. RemoteSync compares that stored value with the next download to decide
 * whether to apply again. The other methods write timestamps from now(), or reset the timetable to
 * the built-in seed and clear all tasks.
 */
package top.bravebex.campus.data.remote

import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.data.local.Course
import top.bravebex.campus.data.local.Meta
import top.bravebex.campus.data.local.Slot
import top.bravebex.campus.data.seed.Seed
import top.bravebex.campus.net.CloudPlan

/** 把云端计划写进本机库，以及入门完成、回到种子、自动核对记录这些本机状态。 */
object PlanApplier {
    /**
     * Holds the updatedAt of the last applied cloud plan. If a plan arrives with an empty
     * updatedAt, the previous value is kept.
     */
    const val META_CLOUD_AT = "plan_cloud_at"
    const val META_ONBOARDED = "onboarded_at"
    const val META_AUTO_CHECK = "auto_check"
    const val META_AUTO_CHECK_AT = "auto_check_at"

    /** counts："courses"、"slots"、"tasks"。 */
    data class Result(val counts: Map<String, Int>)

    /** 云端来的课和任务整体换掉上一次云端写入的；带课表时也换掉本机导入的（云端那份就是导入上传的），手动的不动。 */
    suspend fun apply(db: CampusDb, plan: CloudPlan): Result {
        val dao = db.dao()
        val entries = plan.courses.map { c ->
            Course(name = c.name, teacher = c.teacher, credits = c.credits, category = c.category, source = "cloud") to c.slots.map {
                // course_id stays null because the slot is tied to its course only by the pair in
                // entries, not by an id.
                Slot(
                    course_id = null, day = it.day, start_node = it.start_node, end_node = it.end_node, weeks = it.weeks.toSet(),
                    room = it.room, start_time = it.start_time, end_time = it.end_time, source = "cloud",
                )
            }
        }
        /**
         * When at least one cloud course has a slot, rows from both "cloud" and "eams" are
         * replaced. Otherwise only "cloud" rows are replaced, so a plan of two slot-less courses
         * leaves imported eams rows untouched. The returned pair gives the course and slot counts.
         */
        val (courses, slots) = dao.replaceTimetable(if (plan.courses.any { it.slots.isNotEmpty() }) setOf("cloud", "eams") else setOf("cloud"), entries)
        val tasks = dao.replaceTasks("cloud", plan.tasks)
        /**
         * The write is skipped for an empty version so the last real marker survives.
         * checkAndRefresh never treats an empty updatedAt as fresh.
         */
        if (plan.updatedAt.isNotEmpty()) dao.metaPut(Meta(META_CLOUD_AT, plan.updatedAt))
        return Result(mapOf("courses" to courses, "slots" to slots, "tasks" to tasks))
    }

    suspend fun markOnboarded(db: CampusDb) = db.dao().metaPut(Meta(META_ONBOARDED, now()))

    /** 释放本机库：课表回到内置种子，任务清空。 */
    suspend fun releaseToSeed(db: CampusDb) {
        Seed.BUILT_IN.writeTo(db)
        db.dao().clearTasks()
    }

    /** 记下最近一次自动核对的结论和时间。 */
    suspend fun recordCheck(db: CampusDb, text: String) =
        db.dao().putMeta(listOf(Meta(META_AUTO_CHECK, text), Meta(META_AUTO_CHECK_AT, now())))

    /**
     * Returns an ISO-8601 local date-time truncated to whole seconds, so stored timestamps have no
     * fractional part.
     */
    internal fun now(): String = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString()
}
