/*
 * Shows two cards on the Today screen: an upcoming-exam card, and a prompt to add the "today's
 * classes" home-screen widget. ExamStrip loads the records cache once on the IO dispatcher and
 * turns the next exam into a headline and a detail line. It renders nothing until that load
 * finishes, or when there is no exam. The two widget composables read the placed-widget count from
 * WidgetPin on first composition and again on every resume. The top card shows while the count is
 * zero, and the bottom row shows once it is above zero.
 */
package top.bravebex.campus.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.school.SchoolRecordsCache
import top.bravebex.campus.ui.theme.C
import top.bravebex.campus.ui.theme.digits
import top.bravebex.campus.widget.WidgetPin

/** 顶部考试卡:有下一场考试才显示,没有就整张不渲染。 */
@Composable
fun ExamStrip(db: CampusDb, onOpen: () -> Unit) {
    // Null means either not loaded yet or no upcoming exam; the loaded flag tells these apart.
    var next by remember { mutableStateOf<Pair<String, String?>?>(null) } // 标题 + 副信息
    var loaded by remember { mutableStateOf(false) }
    // Keyed on Unit, so this runs once per entry into composition; if the date changes while the
    // card stays on screen, the day count is not recomputed.
    LaunchedEffect(Unit) {
        // 在 IO 线程加载成绩/考试缓存,不阻塞主线程
        val r = withContext(Dispatchers.IO) { SchoolRecordsCache.load(db) }
        val today = LocalDate.now()
        val e = r?.nextExam(today)
        // Inside the let below, e is non-null, so a null d there can only come from daysFrom
        // itself.
        val d = e?.daysFrom(today)
        next = e?.let {
            // For example, d = 0 gives "今天就考试", d = 1 gives "明天考试", and d = 5 gives "还有 5 天考试".
            val head = when {
                d == null -> "有一场考试"
                d == 0L -> "今天就考试"
                d == 1L -> "明天考试"
                else -> "还有 $d 天考试"
            }
            // listOfNotNull drops any missing part, so an exam with only a name and room 101 gives
            // "name · 考场 101".
            val sub = listOfNotNull(it.name, it.time, it.room?.let { r -> "考场 $r" }).joinToString(" · ")
            head to sub
        }
        loaded = true
    }
    if (!loaded || next == null) return // 未加载完或没有考试时整卡不渲染
    // Destructures the state value read after the null check above.
    val (head, sub) = next!!
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 18.dp)
            .background(C.card, RoundedCornerShape(14.dp))
            .clickable(onClick = onOpen)
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(head, color = C.amber, fontSize = 13.sp, fontWeight = FontWeight.Medium, style = digits)
            Spacer(Modifier.weight(1f))
            Text("考试安排 ›", color = C.txt3, fontSize = 11.sp)
        }
        if (sub != null) {
            Spacer(Modifier.height(5.dp))
            Text(sub, color = C.txt2, fontSize = 12.sp, lineHeight = 18.sp)
        }
    }
}

/**
 * 「今日课表」桌面小组件邀请卡 —— 放在今日首屏顶部,只在桌面上还没有这个小组件时显示。
 * 每次回到前台都会重新数一遍已放置的数量。
 */
@Composable
fun WidgetInviteTop() {
    val ctx = LocalContext.current
    // Seeded synchronously on first composition so the first frame already knows whether to hide.
    var placedCount by remember { mutableIntStateOf(WidgetPin.placedCount(ctx)) }
    // Re-counts on every resume, so coming back from the launcher after adding a widget hides this
    // card.
    LifecycleResumeEffect(Unit) {
        placedCount = WidgetPin.placedCount(ctx)
        // Nothing is held while resumed, so there is nothing to release on pause.
        onPauseOrDispose {}
    }
    if (placedCount > 0) return
    // Re-reads the count right after the pin request; if the system has not placed the widget yet,
    // the resume effect catches the change later.
    WidgetInviteCard(count = 0) { placedCount = WidgetPin.placedCount(ctx) }
}

/** 底部一行:桌面上已有小组件时显示数量和「换配色」入口,点击交给 onClick。 */
@Composable
fun WidgetInviteBottom(onClick: () -> Unit = {}) {
    val ctx = LocalContext.current
    // Uses the same count-and-resume scheme as WidgetInviteTop, so at any count exactly one of the
    // two shows.
    var placedCount by remember { mutableIntStateOf(WidgetPin.placedCount(ctx)) }
    LifecycleResumeEffect(Unit) {
        placedCount = WidgetPin.placedCount(ctx)
        onPauseOrDispose {}
    }
    // 还没加过时由顶部邀请卡负责引导,这里不显示
    if (placedCount == 0) return
    Row(
        Modifier.fillMaxWidth().padding(top = 18.dp).clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With two widgets placed this reads "桌面上的「今日课表」已有 2 个".
        Text("桌面上的「今日课表」已有 $placedCount 个", color = C.txt3, fontSize = 11.sp)
        Spacer(Modifier.weight(1f))
        Text("换配色 ›", color = C.amber, fontSize = 11.sp)
    }
}

/**
 * Shows the widget pitch, then either a pin button when the launcher supports pinning or manual
 * steps otherwise. The added and choiceHint state is remembered per card instance and resets if
 * the card leaves composition.
 */
@Composable
private fun WidgetInviteCard(count: Int, onClick: () -> Unit) {
    val ctx = LocalContext.current
    var added by remember { mutableStateOf(false) }
    var choiceHint by remember { mutableStateOf<String?>(null) }
    // Support is checked once per card instance, not on every recomposition.
    val canPin = remember { WidgetPin.supported(ctx) }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 14.dp, bottom = 2.dp)
            .border(1.dp, C.line, RoundedCornerShape(14.dp))
            .background(C.bgSoft, RoundedCornerShape(14.dp))
            .padding(14.dp),
    ) {
        Text("把「今天的课」放到桌面", color = C.txt, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(5.dp))
        Text("不用打开 App：桌面上那张小卡片直接显示正在上 / 下一节课和教室，每半小时自己刷新。",
            color = C.txt3, fontSize = 11.sp, lineHeight = 18.sp)
        Spacer(Modifier.height(12.dp))
        if (canPin) {
            // 启动器支持时直接请求系统把小组件放到桌面
            Box(
                Modifier.fillMaxWidth().height(38.dp)
                    .background(C.amber.copy(alpha = 0.16f), RoundedCornerShape(10.dp))
                    .clickable {
                        val sent = WidgetPin.requestPin(ctx)
                        // A false result keeps the original button label and clears the hint, so a
                        // failed request looks like nothing happened.
                        added = sent
                        onClick()
                        choiceHint = if (sent) "系统会让你点一下「添加」；没弹出来就长按桌面空白处手动加。" else null
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (added) "已发送 · 没看到就长按桌面手动加" else "添加到主屏幕", color = C.amber, fontSize = 13.sp,
                )
            }
        } else {
            Text("长按桌面空白处 → 小部件 → 找「校园」→ 今日课表", color = C.txt2, fontSize = 11.sp, lineHeight = 18.sp)
        }
        choiceHint?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = C.txt3, fontSize = 10.sp, lineHeight = 16.sp)
        }
    }
}
