/*
 * Builds the Today tab: TodayScreen waits for the application's seed job, loads a TodayView from
 * the database, and reloads it whenever the minute tick changes, which happens only while the
 * screen is resumed. Class and self-study entries become TRow timeline rows. timeLabel and
 * selfStudyLabel turn their times into zero-padded "HH:MM-HH:MM" strings, so a plain string sort
 * puts them in time order. SoupCard keeps its own text state and re-reads it on every ON_RESUME.
 */
package top.bravebex.campus.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.repeatOnLifecycle
import java.time.LocalDateTime
import top.bravebex.campus.CampusApplication
import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.domain.Soup
import top.bravebex.campus.domain.TodayView
import top.bravebex.campus.domain.UNIT_TIMES
import top.bravebex.campus.domain.loadToday
import top.bravebex.campus.ui.theme.C
import top.bravebex.campus.ui.theme.digits

/**
 * 把课程的 `timeText` 归一成「HH:MM-HH:MM」。
 *
 * 先在 `·` 之后（没有则整串）抽出全部 `HH:MM`（自动补零）：两个即「开始-结束」、一个即开始。
 * 没有 `HH:MM` 时，取「节」之前的节次号查 [UNIT_TIMES]，查不到则返回原串。
 */
fun timeLabel(timeText: String): String {
    val src = timeText.trim()
    // 优先从 · 之后（没有则整串）里找时间；否则按「节」之前的节次号查表。
    val timePart = src.substringAfter("·", src)
    // Every H:MM or HH:MM match is padded. For "1-2节 · 8:00-9:35" the part after "·" gives
    // ["08:00", "09:35"], so the result is "08:00-09:35". Any matches beyond the second are
    // ignored.
    val times = Regex("""\d{1,2}:\d{2}""").findAll(timePart).map { zeroPad(it.value) }.toList()
    when {
        times.size >= 2 -> return "${times[0]}-${times[1]}"
        times.size == 1 -> return times[0]
    }
    // Only digits before "节" are read. For "3-4节" nums is [3, 4], so the start time comes from
    // UNIT_TIMES[3] and the end time from UNIT_TIMES[4]. For "5节" the end falls back to the start
    // period.
    val nums = Regex("""\d+""").findAll(src.substringBefore("节"))
        .mapNotNull { it.value.toIntOrNull() }
        .toList()
    // If there is no period number, or the start period is not in the table, the trimmed input is
    // shown unchanged.
    val start = nums.firstOrNull() ?: return src
    val end = nums.getOrNull(1) ?: start
    val s = UNIT_TIMES[start]?.first ?: return src
    // If the end period is missing from the table, the start period's own end time is used. The
    // raw text is returned only when that is missing too.
    return s + "-" + (UNIT_TIMES[end]?.second ?: UNIT_TIMES[start]?.second ?: return src)
}

/** `5:20` → `05:20`（已是两位则原样）。供 [timeLabel]、自习时间对齐使用。 */
private fun zeroPad(hhmm: String): String =
    if (hhmm.length == 4 && hhmm[1] == ':') "0$hhmm" else hhmm

/**
 * 自习安排的时间，规整成「HH:MM-HH:MM」，统一补零。
 *
 * 开始为空时返回结束；结束为空或与开始相同时，**只显示开始**。
 */
fun selfStudyLabel(start: String, end: String): String {
    val s = start.trim()
    val e = end.trim()
    // A blank start returns the end as it is, unpadded, so two blank fields give "". For start
    // "8:00" and end "8:00" the result is just "08:00".
    return when {
        s.isEmpty() -> e
        e.isEmpty() || e == s -> zeroPad(s)
        else -> "${zeroPad(s)}-${zeroPad(e)}"
    }
}

/** 今日毒鸡汤；每次回到前台时重新读取，读取失败保留原文，为空则不显示。 */
@Composable
internal fun SoupCard() {
    val ctx = LocalContext.current
    // A failed first read becomes "", so the card stays hidden until a later resume reads
    // non-blank text.
    var soup by remember { mutableStateOf(runCatching { Soup.current(ctx) }.getOrDefault("")) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) {
                // On failure the current text is passed as the default, so a failed reload never
                // clears text already on screen.
                soup = runCatching { Soup.current(ctx) }.getOrDefault(soup)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The returned value is what DisposableEffect runs when lifecycleOwner changes or the card
        // leaves the composition.
        SoupCardDisposer(lifecycleOwner, observer)
    }
    // The observer is registered above this early return, so a hidden card can still appear after
    // the next resume brings text.
    if (soup.isBlank()) return
    Column(modifier = Modifier.padding(top = 26.dp)) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(C.line)
        )
        Spacer(Modifier.height(14.dp))
        Text(
            "今日毒鸡汤",
            color = C.violet.copy(alpha = 0.85f),
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Medium
        )
        Spacer(Modifier.height(6.dp))
        Text(soup, color = C.txt2, fontSize = 13.sp, lineHeight = 20.sp)
    }
}

/** 顶部：第几周、星期、日期与学期信息。 */
@Composable
internal fun Head(view: TodayView) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                "第 ${view.weekNo} 周",
                color = C.violet,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                style = digits
            )
            Spacer(Modifier.width(10.dp))
            Text(view.weekdayCn, color = C.txt2, fontSize = 15.sp)
            Spacer(Modifier.weight(1f))
            Text(
                view.date.substring(5).replace("-", " / "),
                color = C.txt3,
                fontSize = 13.sp,
                style = digits
            )
        }
        Text(
            listOfNotNull(view.semesterName, "共 ${view.termWeeks} 周").joinToString(" · "),
            color = C.txt3,
            fontSize = 12.sp
        )
        Spacer(Modifier.height(6.dp))
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(C.line)
        )
    }
}

/** 区块标题：左侧标题，右侧副标题。 */
@Composable
internal fun SectionTitle(title: String, subtitle: String) {
    Column(modifier = Modifier.padding(top = 26.dp, bottom = 10.dp)) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                title,
                color = C.txt,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.weight(1f))
            Text(subtitle, color = C.txt3, fontSize = 11.sp)
        }
    }
}

/** 时间线中的一行。 */
@Composable
internal fun TimeRow(
    row: TRow,
    weekNo: Int,
) {
    // Only "now" gets the accent dot. "done" and every other status share the same line colour.
    val dot = when (row.status) {
        "now" -> C.violet; "done" -> C.lineHi; else -> C.lineHi
    }
    val titleColor = when (row.status) {
        "now" -> C.txt; "done" -> C.txt3; else -> C.txt
    }
    // Only "now" and "done" get a label. Every other status yields "", so the label Text below is
    // skipped.
    val statusLabel = when (row.status) {
        "now" -> "正在"; "done" -> "已过";
        else -> if (row.isClass) "" else ""
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // 时间：单行、不换行。
        Text(row.time,
            modifier = Modifier.widthIn(min = TimeColMin),
            color = if (row.status == "now") C.violet else C.txt3,
            fontSize = 13.sp, maxLines = 1, softWrap = false, style = digits)
        Spacer(Modifier.width(10.dp))
        // An empty 1dp-wide column drawn as the vertical timeline rule between the time and the
        // dot.
        Column(Modifier.width(1.dp).height(28.dp).background(C.line)) {}
        Spacer(Modifier.width(14.dp))
        Box(Modifier
            .size(7.dp)
            .clip(CircleShape)
            .background(dot))
        Spacer(Modifier.width(11.dp))
        Column(Modifier
            .weight(1f)) {
            Text(row.title, color = titleColor, fontSize = 15.sp,
                fontWeight = if (row.status == "now") FontWeight.SemiBold else FontWeight.Normal)
            if (row.sub.isNotBlank()) Text(row.sub, color = C.txt3, fontSize = 11.sp)
        }
        // Statuses other than "now" and "done" produce an empty label, so this check keeps that
        // column out of the row entirely.
        if (statusLabel.isNotEmpty()) {
            Text(statusLabel, color = if (row.status == "now") C.violet else C.txt3,
                fontSize = 11.sp)
        }
    }
}

@Composable
internal fun Empty(title: String, detail: String) {
    Column(modifier = Modifier.padding(vertical = 6.dp)) {
        Text(title, color = C.txt2, fontSize = 14.sp)
        Text(detail, color = C.txt3, fontSize = 12.sp)
    }
}

/** 时间线「时间」列的最小宽度。 */
private val TimeColMin = 78.dp

@Composable
fun TodayScreen(
    db: CampusDb,
    onOpenExam: () -> Unit = {},
    onOpenAppearance: () -> Unit = {},
    onOpenSchedule: () -> Unit = {},
    onOpenPlan: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    // Stays null until the first load finishes, and the loading placeholder below is shown until
    // then.
    var view by remember { mutableStateOf<TodayView?>(null) }
    var refreshKey by remember { mutableIntStateOf(0) }
    // 时钟：变化时触发重读
    val tick = remember { mutableIntStateOf(0) }
    // Recomputed only when tick changes, so the date can roll over at midnight without the screen
    // being recreated.
    val date = remember(tick.intValue) { LocalDateTime.now().toLocalDate().toString() }
    val ctx = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(lifecycleOwner) {
        // App in background (home screen or locked): stop until foreground.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            tickEveryMinute(tick)
        }
    }
    // Each change of the keys cancels any load still running and starts a new one, so only the
    // newest result is written to view.
    LaunchedEffect(refreshKey, tick.intValue) {
        // 等 Application 里的种子写入完成再读。
        (ctx.applicationContext as? CampusApplication)?.seedJob?.join()
        // The placeholder shows only until the first load. Later reloads replace view in place
        // without going back to it.
        view = loadToday(db)
    }
    val v = view
    if (v == null) {
        Box(Modifier
            .fillMaxSize()
            .padding(22.dp), contentAlignment = Alignment.TopStart) {
            Text("正在读取今天的安排…", color = C.txt3, fontSize = 13.sp)
        }
        return
    }

/* ─── 今日时间线：课程 + 自习，按时间排序 ─────────────────────────────────────────── */
    val rows = mutableListOf<TRow>()
    // The subtitle joins whichever of room and teacher are non-null with " · ", or is empty if
    // both are null. The last argument marks the row as a class.
    for (c in v.classes) rows.add(TRow(timeLabel(c.timeText), c.name, listOfNotNull(c.room, c.teacher).joinToString(" · "), c.status, true))
    for (s in v.selfstudy) rows.add(TRow(selfStudyLabel(s.start, s.end), s.kind, s.place ?: "", s.status, false))
    // This is a string sort, and it works because the labels are zero-padded: "08:00-09:35" sorts
    // before "10:00". A raw fallback string sorts by its own characters among them.
    rows.sortBy { it.time }
    // 今日无排期时显示空态

    Box(Modifier
        .fillMaxSize(), contentAlignment = Alignment.TopStart) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 22.dp, top = 30.dp, end = 22.dp, bottom = 28.dp)
        ) {
            // Items render in the order they are declared, so the header, widget invite, exam
            // entry and section header always come before the timeline.
            item { TodayItemHead(v) }
            item(content = TodayStaticItems.widgetInvite)
            item { TodayItemExam(db, onOpenExam) }
            item { TodaySectionHeader(v) }
            // 自习停用说明
            if (v.selfStudyOff.isNotEmpty()) {
                // This item is added only when selfStudyOff has entries, so the list has no blank
                // slot otherwise.
                item { TodaySelfStudyOff(v) }
            }
            if (rows.isEmpty()) item(content = TodayStaticItems.emptyDay) else {
                // With null as the key, rows are keyed by position. TodayItemContentType supplies
                // each row's content type for item reuse.
                items(rows.size, null, TodayItemContentType(TodayItemsDefaultContentType, rows)) { index ->
                    TodayItemTimeRow(rows, v, index)
                }
            }
            // The shell has no separate flag for adding, so 「＋ 加一条日程」 opens the agenda too.
            item { TodayItemPlan(db, date, onOpenPlan, onOpenPlan) }
            item { TodayItemWidgetInvite(onOpenAppearance) }
            // The soup card is always the last item. It hides itself when its text is blank.
            item(content = TodayStaticItems.soupCard)
        }
    }
}
