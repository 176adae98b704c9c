package top.bravebex.campus.domain

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.data.local.Course
import top.bravebex.campus.data.local.PlanEvent
import top.bravebex.campus.data.local.Slot

/** 今天：周次、星期、日期、学期，以及今天的课和自习（各带 now / done / todo 状态）。 */
data class TodayView(
    val date: String,
    val weekNo: Int,
    val weekdayCn: String,
    val semesterName: String?,
    val termWeeks: Int,
    val classes: List<ClassNow>,
    val selfstudy: List<SelfStudyNow>,
    val selfStudyOff: String,
)

/** 今天的一节课。timeText 形如「1-2节 · 08:00-09:40」。 */
data class ClassNow(
    val timeText: String,
    val name: String,
    val room: String?,
    val teacher: String?,
    val status: String,
)

/** 作息：节次 → 上下课时间「HH:MM」。 */
val UNIT_TIMES: Map<Int, Pair<String, String>> = mapOf(
    1 to ("08:00" to "08:45"), 2 to ("08:55" to "09:40"),
    3 to ("10:00" to "10:45"), 4 to ("10:55" to "11:40"),
    5 to ("14:00" to "14:45"), 6 to ("14:55" to "15:40"),
    7 to ("16:00" to "16:45"), 8 to ("16:55" to "17:40"),
    9 to ("19:00" to "19:45"), 10 to ("19:55" to "20:40"),
    11 to ("20:50" to "21:35"), 12 to ("21:45" to "22:30"),
)

/** meta 键：第一教学周的周一（ISO 日期）、学期名、总周数、自习停用说明。 */
const val META_SEMESTER_START = "semester_start"
const val META_SEMESTER_NAME = "semester_name"
const val META_TERM_WEEKS = "term_weeks"
const val META_SELFSTUDY_OFF = "selfstudy_off"

/** 周一到周日的简称，下标 0 为周一。 */
const val WEEKDAYS_CN = "一二三四五六日"

/** 第几教学周；学期开始未知或尚未开学为 0。 */
fun weekOf(semesterStart: String?, date: LocalDate): Int {
    // A missing or unparsable start date yields week 0 rather than an exception.
    val start = semesterStart?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: return 0
    val days = ChronoUnit.DAYS.between(start, date)
    // With the start on a Monday, six days later gives 6/7+1 = week 1, seven days later gives week
    // 2, and any earlier date gives 0.
    return if (days < 0) 0 else (days / 7).toInt() + 1
}

/** 读出今天。周次未知（0）时当天星期的课全部列出。 */
suspend fun loadToday(db: CampusDb, now: LocalDateTime = LocalDateTime.now()): TodayView {
    val dao = db.dao()
    val date = now.toLocalDate()
    // dayOfWeek.value runs from 1 for Monday to 7 for Sunday. This matches Slot.day and indexes
    // WEEKDAYS_CN as day - 1.
    val day = date.dayOfWeek.value
    val week = weekOf(dao.metaGet(META_SEMESTER_START), date)
    val courses = dao.coursesOnce()
    val slots = dao.slotsOnce()
    val clock = now.toLocalTime()
    // With week 0 the week test is skipped, so every slot on today's weekday is listed whatever
    // its weeks.
    val classes = slots
        .filter { it.day == day && (week == 0 || week in it.weeks) }
        .map { s ->
            val (start, end) = slotTimes(s)
            ClassNow(
                timeText = "${s.start_node}-${s.end_node}节" + if (start != null && end != null) " · $start-$end" else "",
                name = nameOf(courses, s),
                room = s.room,
                teacher = teacherOf(courses, s),
                status = statusAt(clock, start, end),
            )
        }
        .sortedBy { it.timeText.substringAfter("· ") }
    val off = dao.metaGet(META_SELFSTUDY_OFF).orEmpty()
    // Any non-empty META_SELFSTUDY_OFF text hides all of today's self-study, and that text is
    // passed into the view.
    val selfstudy = if (off.isNotEmpty()) emptyList() else dao.selfStudies()
        .filter { it.weekday == day }
        .map { SelfStudyNow(it.kind, it.start, it.end, it.place, statusAt(clock, it.start, it.end)) }
        .sortedBy { it.start }
    return TodayView(
        date = date.toString(),
        weekNo = week,
        weekdayCn = "周" + WEEKDAYS_CN[day - 1],
        semesterName = dao.metaGet(META_SEMESTER_NAME),
        termWeeks = dao.metaGet(META_TERM_WEEKS)?.toIntOrNull() ?: slots.flatMap { it.weeks }.maxOrNull() ?: 0,
        classes = classes,
        selfstudy = selfstudy,
        selfStudyOff = off,
    )
}

/** 一次安排的上下课时间：学校给的精确时间优先，否则按节次查 [UNIT_TIMES]。 */
fun slotTimes(s: Slot): Pair<String?, String?> =
    (s.start_time ?: UNIT_TIMES[s.start_node]?.first) to (s.end_time ?: UNIT_TIMES[s.end_node]?.second)

private fun statusAt(clock: LocalTime, start: String?, end: String?): String {
    val s = start?.let { runCatching { LocalTime.parse(it) }.getOrNull() } ?: return "todo"
    val e = end?.let { runCatching { LocalTime.parse(it) }.getOrNull() } ?: s
    // The end is exclusive. For 08:00-08:45, the status is "now" at 08:30 and "done" at 08:45.
    return when {
        clock < s -> "todo"
        clock < e -> "now"
        else -> "done"
    }
}

/** 日程行转成小组件时间线用的 [PlanNow]。 */
fun PlanEvent.toPlanNow(): PlanNow = PlanNow(id, day, start, end, title, note, done != 0)

/** 距下一个整分钟的毫秒数（至少 1）。 */
fun LocalDateTime.msToNextMinute(): Long =
    ChronoUnit.MILLIS.between(this, truncatedTo(ChronoUnit.MINUTES).plusMinutes(1)).coerceAtLeast(1)

// ── 周视图 ──

/** 该周上课的安排。 */
fun slotsInWeek(slots: List<Slot>, week: Int): List<Slot> = slots.filter { week in it.weeks }

/** 覆盖所有安排的节次范围；没有安排时为第 1-8 节。 */
fun unitRange(slots: List<Slot>): IntRange =
    if (slots.isEmpty()) 1..8 else slots.minOf { it.start_node }..slots.maxOf { maxOf(it.start_node, it.end_node) }

/** 有课的星期（周一 = 1），从小到大。 */
fun classDays(slots: List<Slot>): List<Int> = slots.map { it.day }.filter { it in 1..7 }.distinct().sorted()

/** 节次的上课时间；未知为空串。 */
fun unitTimeLabel(unit: Int): String = UNIT_TIMES[unit]?.first ?: ""

/** 在某天从某节开始的安排。 */
fun slotsStartingAt(slots: List<Slot>, day: Int, unit: Int): List<Slot> = slots.filter { it.day == day && it.start_node == unit }

/** 一次安排占几节，至少 1。 */
fun spanUnits(slot: Slot): Int = (slot.end_node - slot.start_node + 1).coerceAtLeast(1)

/**
 * Takes the first course with a matching id. A null course_id or no match falls back to "课程".
 */
fun nameOf(courses: List<Course>, slot: Slot): String = courses.firstOrNull { it.id == slot.course_id }?.name ?: "课程"

/**
 * Uses the same lookup as nameOf and gives null when no course matches.
 */
fun teacherOf(courses: List<Course>, slot: Slot): String? = courses.firstOrNull { it.id == slot.course_id }?.teacher
