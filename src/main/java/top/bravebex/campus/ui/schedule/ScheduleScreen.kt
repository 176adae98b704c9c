package top.bravebex.campus.ui.schedule

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import top.bravebex.campus.alarm.DailyTimetableCheck
import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.data.local.Course
import top.bravebex.campus.domain.META_SEMESTER_START
import top.bravebex.campus.domain.WEEKDAYS_CN
import top.bravebex.campus.domain.semesterSummary
import top.bravebex.campus.domain.slotTimes
import top.bravebex.campus.domain.weekOf
import top.bravebex.campus.ui.common.RefreshBar
import top.bravebex.campus.ui.theme.C
import top.bravebex.campus.ui.theme.digits

/** 课表页：学期概况、周次切换、周视图；「更新课表」打开教务导入，「添加」打开手动编辑。 */
@Composable
fun ScheduleScreen(db: CampusDb, onImport: () -> Unit, onAdd: () -> Unit) {
    val courses by remember(db) { db.dao().courses() }.collectAsState(initial = emptyList())
    val slots by remember(db) { db.dao().slots() }.collectAsState(initial = emptyList())
    val today = remember { LocalDate.now() }
    var week by remember { mutableIntStateOf(1) }
    LaunchedEffect(db) { week = weekOf(db.dao().metaGet(META_SEMESTER_START), today).coerceAtLeast(1) }
    var picked by remember { mutableStateOf<Course?>(null) }
    val lastWeek = slots.flatMap { it.weeks }.maxOrNull() ?: 1

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("课表", color = C.txt, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Chip("更新课表", onImport)
            Spacer(Modifier.width(8.dp))
            Chip("添加", onAdd)
        }
        RefreshBar(db)
        val summary = semesterSummary(courses)
        Text(
            listOfNotNull(summary.headline(if (slots.isEmpty()) "" else "第 1-$lastWeek 周"), summary.categoryText).joinToString(" · "),
            color = C.txt3, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp),
        )
        Row(Modifier.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Chip("‹") { if (week > 1) week-- }
            Text("第 $week 周", color = C.violet, fontSize = 15.sp, style = digits)
            Chip("›") { if (week < maxOf(lastWeek, 1)) week++ }
        }
        if (slots.isEmpty()) {
            Text("还没有课。点「更新课表」从教务导入，或点「添加」手动录入。", color = C.txt3, fontSize = 13.sp, modifier = Modifier.padding(vertical = 24.dp))
        } else {
            WeekGrid(slots, courses, week, today.dayOfWeek.value) { picked = it }
        }
    }

    picked?.let { c ->
        AlertDialog(
            onDismissRequest = { picked = null },
            confirmButton = { TextButton(onClick = { picked = null }) { Text("知道了") } },
            title = { Text(c.name) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    c.teacher?.let { Text("教师：$it") }
                    if (c.credits > 0) Text("学分：${c.credits}")
                    c.category?.let { Text("类别：$it") }
                    slots.filter { it.course_id == c.id }.forEach { s ->
                        val (start, end) = slotTimes(s)
                        Text("周${WEEKDAYS_CN[s.day - 1]} 第 ${s.start_node}-${s.end_node} 节 ${start ?: ""}-${end ?: ""} ${s.room ?: ""}", style = digits)
                    }
                }
            },
        )
    }
}

/** 每日核对课表的提醒条：今天还没更新过课表时显示，点开教务导入。 */
@Composable
fun DailyCheckBanner(ctx: Context, onClick: () -> Unit) {
    if (!DailyTimetableCheck.isDue(ctx)) return
    Row(
        Modifier.fillMaxWidth().background(C.violet.copy(alpha = 0.16f)).clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("今天还没核对课表", color = C.txt, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text("去更新 ›", color = C.violet, fontSize = 13.sp)
    }
}

@Composable
private fun Chip(text: String, onClick: () -> Unit) {
    Text(
        text,
        color = C.txt,
        fontSize = 13.sp,
        modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(C.card).clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp),
    )
}
