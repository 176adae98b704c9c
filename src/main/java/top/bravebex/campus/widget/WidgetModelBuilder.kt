package top.bravebex.campus.widget

import java.time.LocalDate
import java.time.LocalTime

import top.bravebex.campus.domain.ClassNow
import top.bravebex.campus.domain.PlanNow
import top.bravebex.campus.domain.SelfStudyNow
import top.bravebex.campus.domain.TodayView

/** "HH:mm" -> 分钟；小时解析失败给 -1。 */
private fun toMin(hhmm: String): Int {
    val s = hhmm.trim()
    // An unparsable hour gives -1, which sorts the entry to the front: "ab:30" → -1, "8" → 480,
    // "08:05" → 485.
    val h = s.substringBefore(":").toIntOrNull() ?: return -1
    // A missing ":" uses the default "0", so only whole hours count; extra characters after two
    // digits are dropped.
    val m = s.substringAfter(":", "0").take(2).toIntOrNull() ?: 0
    return h * 60 + m
}

/** 把 "HH:mm–HH:mm"（en dash）或 "HH:mm-HH:mm" 拆成 (start, end)。 */
private fun splitRange(text: String): Pair<String, String> { // -> (start, end)
    val t = text.replace('–', '-')
    // With no dash, end is "", which toMin turns into -1: "08:00–09:40" → ("08:00", "09:40").
    return t.substringBefore('-').trim() to t.substringAfter('-', "").trim()
}

/**
 * "现在→后面"化：课程、自习和日程进同一条时间线；
 *   当前 = 状态为 now 的第一项；下一项 = 状态为 todo 的第一项；都没有 = 已上完 / 今天。
 */
fun buildWidgetModel(
    view: TodayView,
    maxRows: Int = 3,
    plans: List<PlanNow> = emptyList(),
    nowClock: LocalTime = LocalTime.now(),
): WidgetModel {
    // An invalid or unparsable date leaves d as null, so dateLine shows only the weekday.
    val d = runCatching { LocalDate.parse(view.date) }.getOrNull()
    val dateLine = buildString {
        if (d != null) append("${d.monthValue}月${d.dayOfMonth}日 ")
        append(view.weekdayCn)
    }
    val week = if (view.weekNo > 0) "第${view.weekNo}周" else ""

    // Seconds are ignored, so 14:30:59 gives 870.
    val nowMin = nowClock.hour * 60 + nowClock.minute

    // ── 统一时间线：课程 + 自习 + 日程，按开始时间、再按顺序排序 ──────────────────
    val entries = buildList {
        view.classes.forEachIndexed { idx, c ->
            val (t0, t1) = splitRange(c.timeText)
            val s0 = toMin(t0); val s1 = toMin(t1)
            add(Entry(
                startMin = s0, endMin = s1, time = c.timeText, name = c.name, place = c.room.orEmpty(),
                kind = WidgetRow.KIND_COURSE, status = c.status, order = idx,
            ))
        }
        view.selfstudy.forEachIndexed { idx, s ->
            val s0 = toMin(s.start); val s1 = toMin(s.end)
            // Only "morning" and "evening" get their own labels; any other kind shows the generic
            // label.
            val tag = when (s.kind) {
                "morning" -> "早自习"; "evening" -> "晚自习"; else -> "自习"
            }
            add(Entry(
                startMin = s0, endMin = s1, time = "${s.start}–${s.end}", name = tag,
                place = s.place.orEmpty(), kind = WidgetRow.KIND_SELF, status = s.status,
                order = 100 + idx,
            ))
        }
        // 用户日程也进时间线：状态按当前时刻推算。
        //   没有 end 的日程按一个时刻处理（end = start），不会成为当前项。
        plans.forEachIndexed { idx, p ->
            val s0 = toMin(p.start)
            // A blank end makes s1 equal to s0, so the range is empty. Such a plan is never "now"
            // and turns "done" at its exact start minute.
            val s1 = toMin(p.end.ifBlank { p.start })
            val st = when {
                // Example: a plan from 14:00 to 15:00 is 840 to 900. At 14:30 (870) it is "now",
                // and at 15:00 it is "done".
                nowMin in s0 until s1 -> "now"
                nowMin < s0 -> "todo"
                else -> "done"
            }
            add(Entry(
                startMin = s0, endMin = s1,
                time = if (p.end.isBlank()) p.start else "${p.start}–${p.end}",
                name = p.title, place = p.note.orEmpty(),
                kind = WidgetRow.KIND_PLAN, status = st,
                order = 200 + idx,
            ))
        }
    }.sortedWith(compareBy({ it.startMin }, { it.order }))

    val current = entries.firstOrNull { it.status == "now" }
    val next = entries.firstOrNull { it.status == "todo" }
    val focus = current ?: next

    val status: String; val name: String; val meta: String
    if (focus != null) {
        // A current item always outranks the next one, and a current course outranks current
        // self-study or a plan.
        status = if (current?.kind == WidgetRow.KIND_COURSE) "正在上课"
            else if (current != null) (if (current.kind == WidgetRow.KIND_PLAN) "日程进行中" else "自习中")
            else if (focus.kind == WidgetRow.KIND_COURSE) "下一节"
            else (if (focus.kind == WidgetRow.KIND_PLAN) "下一个日程" else "接下来自习")
        name = focus.name
        meta = listOfNotNull(focus.time, focus.place.ifBlank { null }).joinToString(" · ")
    } else if (view.classes.isNotEmpty()) {
        status = "已上完"; name = "今天的课都上完了"; meta = "出门走走，别一直坐着"
    } else {
        status = "今天"
        name = "今天没有课"
        meta = "好好休息，或者去图书馆坐坐"
    }

    val rows = entries.filter { it !== focus && it.status == "todo" }
        .take(maxRows)
        .map { WidgetRow(it.time, it.name, it.place, it.kind) }

    val remaining = (entries.count { it.status == "now" || it.status == "todo" } -
        (if (focus != null) 1 else 0)).coerceAtLeast(0) - rows.size
    val footer = if (remaining > 0) "还有 $remaining 项" else "点开看完整课表"

    return WidgetModel(status, dateLine, week, name, meta, rows, footer)
}
