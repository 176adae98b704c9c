/*
 * Renders plan entries in two places: a compact section for one given day, and a full-screen
 * agenda listing every stored plan grouped by day, with an editor sheet for adding or changing
 * one. Both read DAO flows through collectAsState, so the lists redraw on every emission. Row taps
 * hand the writes off to coroutines that call togglePlanDone, deletePlan or saveAndRefresh. The
 * editor keeps its fields in local remembered state and fills the date and times only through the
 * platform picker dialogs. It checks the strings with regexes and normalises times with pad before
 * building a PlanEvent. Days travel as yyyy-MM-dd strings and times as HH:mm strings.
 */
package top.bravebex.campus.ui.plan

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.LocalTime
import top.bravebex.campus.data.local.CampusDao
import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.data.local.PlanEvent
import top.bravebex.campus.ui.theme.C
import top.bravebex.campus.ui.theme.digits
import top.bravebex.campus.ui.theme.overlaySurface

/**
 * LocalDate.toString gives the zero-padded yyyy-MM-dd form, which is exactly the shape the
 * editor's date regex accepts; it is the default day for a new plan.
 */
private fun today() = LocalDate.now().toString()
/**
 * Zero-pads both parts, so 9:05 becomes "09:05". A new plan's start time defaults to this.
 */
private fun hhmmNow(): String = LocalTime.now().let { String.format("%02d:%02d", it.hour, it.minute) }

/** 「今日日程」区块 —— 列出 [day] 当天的日程。 */
@Composable
fun TodayPlanSection(db: CampusDb, day: String, onOpen: () -> Unit, onAdd: () -> Unit) {
    // The initial empty list means the empty-state row can show until the flow's first emission
    // arrives.
    val plans by db.dao().plansOn(day).collectAsState(initial = emptyList())
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text("今日日程", color = C.txt, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.width(8.dp))
            if (plans.isNotEmpty()) {
                // Only done == 0 counts as pending; any other value is treated as finished,
                // matching the struck-through styling in PlanRow.
                val pending = plans.count { it.done == 0 }
                Text("$pending 项待办", color = C.txt3, fontSize = 11.sp)
            }
            Spacer(Modifier.weight(1f))
            Text("全部 ›", color = C.violet, fontSize = 12.sp,
                modifier = Modifier.clickable { onOpen() }.padding(6.dp))
        }
        if (plans.isEmpty()) {
            // 空态：单行「＋ 加一条日程，例如「16:00 交实验报告」」
            Row(
                Modifier.fillMaxWidth().background(C.card, RoundedCornerShape(12.dp))
                    .border(1.dp, C.line, RoundedCornerShape(12.dp))
                    .clickable { onAdd() }
                    .padding(horizontal = 14.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("＋", color = C.violet, fontSize = 15.sp)
                Spacer(Modifier.width(8.dp))
                Text("加一条日程，例如「16:00 交实验报告」",
                    color = C.txt2, fontSize = 12.5.sp)
            }
        } else {
            // PlanRow takes the DAO as a lambda rather than a value and passes it on to the write
            // helpers. Each row is followed by a 6dp gap.
            plans.forEach { PlanRow(it) { db.dao() }; Spacer(Modifier.height(6.dp)) }
            Row(
                Modifier.clickable { onAdd() }.padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) { Text("＋ 再加一条", color = C.violet, fontSize = 12.sp) }
        }
    }
}

@Composable
internal fun PlanRow(event: PlanEvent, dao: () -> CampusDao) {
    // This scope belongs to this row's composition, so a write launched from it is cancelled if
    // the row leaves composition.
    val scope = rememberCoroutineScope()
    Row(
        Modifier.fillMaxWidth().background(C.card, RoundedCornerShape(12.dp))
            .border(1.dp, C.line, RoundedCornerShape(12.dp))
            .clickable { scope.launch { togglePlanDone(dao, event) } }
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A blank end means a single point in time. Start "16:00" with end "17:30" shows
        // "16:00–17:30"; with end "" it shows just "16:00".
        val timeLabel = if (event.end.isBlank()) event.start else "${event.start}–${event.end}"
        Text(timeLabel, color = C.violet, fontSize = 12.sp,
            modifier = Modifier.width(88.dp), style = digits)
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "日程",
                    color = C.violet,
                    fontSize = 10.sp,
                    modifier = Modifier
                        .background(C.violet.copy(alpha = .14f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 5.dp, vertical = 1.dp)
                )
                Spacer(Modifier.width(7.dp))
                // A non-zero done greys the title and strikes it through; an open plan gets full
                // colour and no decoration.
                Text(event.title, color = if (event.done == 0) C.txt else C.txt3,
                    fontSize = 13.sp,
                    textDecoration = if (event.done == 0) null else TextDecoration.LineThrough,
                    maxLines = 2)
            }
            // isNullOrBlank smart-casts note to non-null, which is what lets the Text below take
            // it directly.
            if (!event.note.isNullOrBlank()) {
                Text(event.note, color = C.txt3, fontSize = 11.sp,
                    maxLines = 1)
            }
        }
        // The delete mark has its own clickable inside the row, so a tap here runs deletePlan
        // instead of the row's done toggle.
        Text("✕", color = C.txt3, fontSize = 13.sp,
            modifier = Modifier.clickable { scope.launch { deletePlan(dao, event) } }
                .padding(horizontal = 9.dp, vertical = 8.dp))
    }
}

/** 全局日程详情 —— 所有日期的手动日程，可手动新增 / 编辑 / 删除。 */
@Composable
fun DayAgendaScreen(db: CampusDb, onClose: () -> Unit, openEditor: Boolean = false) {
    // While this screen is composed, the system back gesture closes it instead of going past it.
    BackHandler { onClose() }
    // Null means the editor creates a new plan. A non-null value is handed to PlanEditor, whose
    // save keeps that event's id and done flag.
    var editing by remember { mutableStateOf<PlanEvent?>(null) }
    // openEditor=true 时直接打开编辑器
    val editorShown = remember { mutableStateOf(openEditor) }
    // showEditor and editorShown read and write the same MutableState. That is why saveAndRefresh,
    // which is given editorShown itself, can hide the editor from its coroutine.
    var showEditor by editorShown
    // Unlike TodayPlanSection, this collects plans for every day.
    val events by db.dao().allPlans().collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    // The application context goes to saveAndRefresh, which runs in a coroutine that can finish
    // after this screen is gone.
    val ctx = LocalContext.current.applicationContext

    Column(Modifier.fillMaxSize().overlaySurface.statusBarsPadding().padding(horizontal = 20.dp)) {
        Row(Modifier.fillMaxWidth().padding(top = 22.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text("日程规划", color = C.txt, fontSize = 21.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            Text("关闭", color = C.txt2, fontSize = 13.sp,
                modifier = Modifier.clickable { onClose() })
        }
        // 新建日程
        Row(
            Modifier.fillMaxWidth()
                .background(C.violet.copy(alpha = .16f), RoundedCornerShape(12.dp))
                .clickable { editing = null; showEditor = true }
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically
        ) { Text("＋ 新建日程", color = C.violet, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
        Spacer(Modifier.height(14.dp))

        if (events.isEmpty()) {
            Spacer(Modifier.height(30.dp))
            Text("还没有日程。\n日程和课表分开存：课表是教务导进来的，日程是你自己排的，导课表不会动它。",
                color = C.txt3, fontSize = 12.5.sp, lineHeight = 20.sp)
        } else {
            // Groups are sorted by the day string, newest first. Because days are zero-padded
            // yyyy-MM-dd, string order equals date order. Within a day, entries keep the order
            // allPlans emitted. Header keys are "h_"-prefixed strings, while item keys are event
            // ids.
            LazyColumn(Modifier.weight(1f)) {
                // 按 day 分组 —— 一眼看出每天要干啥
                events.groupBy { it.day }.toList().sortedByDescending { it.first }.forEach { (day, list) ->
                    item(key = "h_$day") {
                        // Labels only today and tomorrow specially; other days appear as raw
                        // strings.
                        Text(dayLabel(day), color = C.txt2, fontSize = 11.sp,
                            modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp))
                        Spacer(Modifier.height(2.dp))
                    }
                    // Item keys are event ids, so ids must be unique across the whole list, not
                    // just within one day.
                    items(list, key = { it.id }) { e ->
                        val itemScope = rememberCoroutineScope()
                        // Tapping the row and tapping "改" both open the editor on this event.
                        Row(
                            Modifier.fillMaxWidth().background(C.card, RoundedCornerShape(12.dp))
                                .border(1.dp, C.line, RoundedCornerShape(12.dp))
                                .clickable { editing = e; showEditor = true }
                                .padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Same rule as PlanRow's timeLabel: the "–end" part is added only when
                            // end is non-blank.
                            val label = buildString {
                                append(e.start); if (e.end.isNotBlank()) append("–").append(e.end)
                            }
                            Text(label, color = C.violet, fontSize = 13.sp,
                                modifier = Modifier.width(110.dp), maxLines = 1)
                            Column(Modifier.weight(1f)) {
                                Text(e.title, color = C.txt, fontSize = 13.sp,
                                    fontWeight = FontWeight.Medium)
                                if (!e.note.isNullOrBlank()) {
                                    Text(e.note, color = C.txt2, fontSize = 11.sp, maxLines = 1)
                                }
                            }
                            Spacer(Modifier.width(10.dp))
                            Text("改", color = C.violet, fontSize = 12.sp,
                                modifier = Modifier.clickable { editing = e; showEditor = true }
                                    .padding(horizontal = 6.dp))
                            Spacer(Modifier.width(4.dp))
                            // The delete runs in the item's own scope, tied to this lazy item's
                            // composition. The lambda passes the DAO the same way PlanRow receives
                            // it.
                            Text("删", color = Color(0xFFFF6B81), fontSize = 12.sp,
                                modifier = Modifier.clickable { itemScope.launch { deletePlan({ db.dao() }, e) } }
                                    .padding(horizontal = 6.dp))
                        }
                        Spacer(Modifier.height(8.dp))
                    }
                }
                // Trailing space so the last card is not flush against the bottom edge.
                item { Spacer(Modifier.height(40.dp)) }
            }
        }
    }
    // PlanEditor leaves composition when hidden, so its remembered fields are rebuilt from editing
    // each time it opens. Dismissing only flips the flag; editing keeps its last value until the
    // next open sets it again.
    if (showEditor) {
        PlanEditor(
            event = editing, onDismiss = { showEditor = false },
            onSave = { ev ->
                scope.launch {
                    // Closing the editor is handed to saveAndRefresh rather than done here, so it
                    // closes only after the plan is stored.
                    saveAndRefresh(db, ev, editorShown, ctx)
                }
            }
        )
    }
}

/** 友好日期标签：今天 / 明天 加前缀，其余原样。 */
internal fun dayLabel(day: String): String {
    // A string that LocalDate cannot parse is returned unchanged, with no prefix.
    val d = runCatching { LocalDate.parse(day) }.getOrNull() ?: return day
    val today = LocalDate.now()
    // Compares whole dates. Today's date gets the "今天 · " prefix, the next day gets "明天 · ", and
    // any other day, including yesterday, is returned as is.
    return when (d) {
        today -> "今天 · $day"
        today.plusDays(1) -> "明天 · $day"
        else -> day
    }
}

/**
 * A bottom sheet over a dark scrim; tapping the scrim or "取消" calls onDismiss. For a null event
 * the fields start as empty title, today, the current time and an empty end; otherwise they are
 * copied from the event.
 */
@Composable
private fun PlanEditor(
    event: PlanEvent?, onDismiss: () -> Unit, onSave: (PlanEvent) -> Unit
) {
    var title by remember { mutableStateOf(event?.title ?: "") }
    var day by remember { mutableStateOf(event?.day ?: today()) }
    var start by remember { mutableStateOf(event?.start ?: hhmmNow()) }
    var end by remember { mutableStateOf(event?.end ?: "") }
    var note by remember { mutableStateOf(event?.note ?: "") }
    // Set only by the save tap. Editing a field does not clear it; the next save attempt
    // overwrites or keeps it.
    var err by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current

    // 半透明遮罩 + 底部弹起的卡片
    Box(
        Modifier.fillMaxSize().background(Color(0xCC000000)).clickable { onDismiss() },
        contentAlignment = Alignment.BottomCenter
    ) {
        Column(
            Modifier.fillMaxWidth()
                .background(C.bg, RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .clickable(enabled = false) {}
                .padding(20.dp)
        ) {
            Text(if (event == null) "新建日程" else "改日程",
                color = C.txt, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(14.dp))
            Field("内容", title, "例如：交实验报告 / 去图书馆") { title = it }
            Spacer(Modifier.height(10.dp))
            // 日期 + 开始 + 结束：每项一个点开才弹的原生选择器（日历点一天 / 时钟拨一下），
            // 不是要手填的输入框。
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1.25f)) {
                    // The box shows a placeholder when day is blank; the picker opens on the
                    // current value, or on today if that value does not parse.
                    PickField("日期", day.ifBlank { "选日期" }) {
                        showDatePicker(context, day) { day = it }
                    }
                }
                Column(Modifier.weight(1f)) {
                    PickField("开始", start.ifBlank { "选时间" }) {
                        showTimePicker(context, start) { start = it }
                    }
                }
                Column(Modifier.weight(1f)) {
                    // The label changes to mark the end time as optional while it is empty.
                    PickField(if (end.isBlank()) "结束（可空）" else "结束",
                        end.ifBlank { "选时间" }) {
                        // A blank end makes showTimePicker open at 08:00, since its hour default
                        // is 8.
                        showTimePicker(context, end) { end = it }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            Field("备注", note, "可选：地点、要带什么") { note = it }
            err?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = Color(0xFFFF6B81), fontSize = 11.5.sp)
            }
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top) {
                Box(
                    Modifier.weight(1f).height(46.dp)
                        .border(1.dp, C.line, RoundedCornerShape(12.dp))
                        .clickable { onDismiss() },
                    contentAlignment = Alignment.Center
                ) { Text("取消", color = C.txt2, fontSize = 13.sp) }
                Box(
                    Modifier.weight(1.4f).height(46.dp)
                        .background(C.violet, RoundedCornerShape(12.dp))
                        .clickable {
                            // The checks run in order and the first failure sets err. If all pass,
                            // a PlanEvent is built: id comes from the edited event or is 0 for a
                            // new one, done is carried over, a blank note becomes null and a blank
                            // end stays "".
                            val t = title.trim()
                            // 正则校验，错了给出明确原因
                            when {
                                t.isEmpty() -> err = "写一句内容吧"
                                // Checks the shape only, four-two-two digits; it does not check
                                // that the date is real. The date picker only produces well-formed
                                // values.
                                !day.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) ->
                                    err = "先点一下日期选一天"
                                // Accepts one- or two-digit hours, so "8:05" passes and is saved
                                // as "08:05" through pad.
                                !start.matches(Regex("\\d{1,2}:\\d{2}")) ->
                                    err = "先选开始时间"
                                end.isNotBlank() && !end.matches(Regex("\\d{1,2}:\\d{2}")) ->
                                    err = "结束时间格式不对，重新选一次"
                                else -> onSave(PlanEvent(
                                    id = event?.id ?: 0, day = day.trim(),
                                    start = start.pad(), end = if (end.isBlank()) "" else end.pad(),
                                    title = t, note = note.trim().ifBlank { null },
                                    done = event?.done ?: 0
                                ))
                            }
                        },
                    contentAlignment = Alignment.Center
                ) { Text("保存", color = Color(0xFF160F22), fontSize = 13.sp, fontWeight = FontWeight.Medium) }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

@Composable
private fun PickField(label: String, value: String, onClick: () -> Unit) {
    Column {
        Text(label, color = C.txt3, fontSize = 10.5.sp)
        Spacer(Modifier.height(4.dp))
        // 只读展示框；点它才弹系统选择器。
        // .clickable 放在 padding 之前，整框都能点。
        Box(
            Modifier.fillMaxWidth()
                .background(C.card, RoundedCornerShape(10.dp))
                .border(1.dp, C.line, RoundedCornerShape(10.dp))
                .clickable { onClick() }
                .padding(horizontal = 11.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Read-only: the value changes only through the picker callbacks supplied by the
            // caller.
            Text(value, color = C.txt, fontSize = 12.5.sp)
        }
    }
}

/** 拉起系统日期选择器 —— 用户点一天，回调 YYYY-MM-DD。 */
private fun showDatePicker(ctx: Context, cur: String, onPick: (String) -> Unit) {
    // An unparseable or blank cur opens the dialog on today.
    val d = runCatching { LocalDate.parse(cur) }.getOrNull() ?: LocalDate.now()
    // The dialog's months are 0-based, hence the -1 going in and the +1 coming back. Picking month
    // index 4 yields "-05-" in the result.
    DatePickerDialog(
        ctx,
        { _, y, m, day -> onPick("%04d-%02d-%02d".format(y, m + 1, day)) },
        d.year, d.monthValue - 1, d.dayOfMonth
    ).show()
}

/** 拉起系统钟表选择器（24 小时）—— 回调 HH:mm。 */
private fun showTimePicker(ctx: Context, cur: String, onPick: (String) -> Unit) {
    // A missing or non-numeric hour defaults to 8; substringBefore returns the whole string when
    // there is no colon.
    val h = cur.substringBefore(":").trim().toIntOrNull() ?: 8
    // Only the first two minute characters are read, and there is no colon, the minute is 0.
    val m = cur.substringAfter(":", "").trim().take(2).toIntOrNull() ?: 0
    // coerceIn clamps out-of-range values, so "25:70" opens at 23:59. The final true selects the
    // 24-hour clock.
    TimePickerDialog(
        ctx, { _, hh, mm -> onPick("%02d:%02d".format(hh, mm)) }, h.coerceIn(0, 23), m.coerceIn(0, 59), true
    ).show()
}

/** 把 "8:05" 规整成 "08:05"，别的格式原样留给 save 的校验框。 */
private fun String.pad(): String {
    // With no parsable hour, the trimmed input comes back unchanged, and the caller's regex check
    // decides what to do with it.
    val h = trim().substringBefore(":").trim().toIntOrNull() ?: return trim()
    // Without a colon the default "0" gives minute 0, so "8" becomes "08:00". "8:05" becomes
    // "08:05", and extra minute digits are cut, so "8:123" becomes "08:12".
    val m = trim().substringAfter(":", "0").trim().take(2).toIntOrNull() ?: 0
    return "%02d:%02d".format(h, m)
}

@Composable
private fun Field(label: String, value: String, hint: String, onValueChange: (String) -> Unit) {
    Column {
        Text(label, color = C.txt3, fontSize = 10.5.sp)
        Spacer(Modifier.height(4.dp))
        Box(
            Modifier.fillMaxWidth().background(C.card, RoundedCornerShape(10.dp))
                .border(1.dp, C.line, RoundedCornerShape(10.dp))
                .padding(horizontal = 11.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The hint is drawn underneath the text field in the same box. It disappears as soon
            // as value holds any character, including a space.
            if (value.isEmpty()) Text(hint, color = C.txt3, fontSize = 12.5.sp)
            // singleLine keeps the title and note to one line as the user types.
            BasicTextField(value, onValueChange, modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = C.txt, fontSize = 12.5.sp), singleLine = true,
                cursorBrush = SolidColor(C.violet))
        }
    }
}
