package top.bravebex.campus.ui.me

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.data.local.Course
import top.bravebex.campus.data.local.SelfStudy
import top.bravebex.campus.data.local.Slot
import top.bravebex.campus.data.seed.Seed
import top.bravebex.campus.domain.WEEKDAYS_CN
import top.bravebex.campus.ui.theme.C
import top.bravebex.campus.ui.theme.overlaySurface
import top.bravebex.campus.widget.TodayWidgetProvider

/** 手动编辑课表：课与自习的列表、编辑表单、删除确认；保存写进本机数据库并刷新桌面小组件。 */
@Composable
fun ScheduleEditor(db: CampusDb, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val plan = remember { mutableStateOf<Seed?>(null) }
    val editing = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val isStudy = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    val sid = remember { mutableStateOf<Int?>(null) }
    val name = remember { mutableStateOf("") }
    val teacher = remember { mutableStateOf("") }
    val room = remember { mutableStateOf("") }
    val start = remember { mutableStateOf("") }
    val end = remember { mutableStateOf("") }
    val day = remember { mutableIntStateOf(1) }
    val weeks = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val message = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(db) { plan.value = Seed.read(db) }
    BackHandler { if (editing.value) editing.value = false else onClose() }

    Column(Modifier.fillMaxSize().overlaySurface.statusBarsPadding().padding(horizontal = 18.dp, vertical = 12.dp)) {
        message.value?.let { Text(it, color = C.amber, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp)) }
        ScheduleEditorBody(
            onClose, scope, db, ctx, editing, plan, saving, sid, isStudy, name, teacher, room, day, start, end, weeks, message, deleting,
        )()
    }
    if (deleting.value) {
        AlertDialog(
            onDismissRequest = { deleting.value = false },
            title = { Text("删除这一项？") },
            confirmButton = { ScheduleEditorDeleteButton(scope, db, ctx, deleting, plan, isStudy, sid, saving, editing, message)() },
            dismissButton = { TextButton(onClick = { deleting.value = false }) { Text("取消") } },
        )
    }
}

/** 列表：每次上课安排与每条自习，点开编辑。 */
@Composable
internal fun ScheduleList(
    plan: Seed?,
    onEdit: () -> Unit,
    onAddStudy: () -> Unit,
    onSlotPick: (Slot) -> Unit,
    onSelfStudyPick: (SelfStudy) -> Unit,
    onClose: () -> Unit,
) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("编辑课表", color = C.txt, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = onClose) { Text("关闭") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onEdit) { Text("添加课程") }
            TextButton(onClick = onAddStudy) { Text("添加自习") }
        }
        if (plan == null) return@Column
        plan.slots.sortedWith(compareBy({ it.day }, { it.start_node })).forEach { s ->
            val course = plan.courses.firstOrNull { it.id == s.course_id }
            Line(course?.name ?: "课程", "周${WEEKDAYS_CN[s.day - 1]} 第 ${s.start_node}-${s.end_node} 节 · ${s.room ?: ""}") { onSlotPick(s) }
        }
        plan.selfstudy.forEach { ss ->
            Line(ss.kind, "周${WEEKDAYS_CN[ss.weekday - 1]} ${ss.start}-${ss.end} · ${ss.place ?: ""}") { onSelfStudyPick(ss) }
        }
    }
}

@Composable
private fun Line(title: String, sub: String, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(C.card).clickable(onClick = onClick).padding(12.dp)) {
        Text(title, color = C.txt, fontSize = 15.sp)
        Text(sub, color = C.txt3, fontSize = 12.sp)
    }
}

/** 进入编辑：从选中的课或自习填表；都没有时是新增一门课。 */
internal fun edit(
    plan: MutableState<Seed?>,
    saving: MutableState<Boolean>,
    sid: MutableState<Int?>,
    isStudy: MutableState<Boolean>,
    name: MutableState<String>,
    teacher: MutableState<String>,
    room: MutableState<String>,
    day: MutableIntState,
    start: MutableState<String>,
    end: MutableState<String>,
    weeks: MutableState<Set<Int>>,
    editing: MutableState<Boolean>,
    slot: Slot? = null,
    selfStudy: SelfStudy? = null,
) {
    val course = slot?.let { s -> plan.value?.courses?.firstOrNull { it.id == s.course_id } }
    sid.value = slot?.id ?: selfStudy?.id
    isStudy.value = selfStudy != null
    name.value = course?.name ?: selfStudy?.kind ?: ""
    teacher.value = course?.teacher ?: ""
    room.value = slot?.room ?: selfStudy?.place ?: ""
    day.intValue = slot?.day ?: selfStudy?.weekday ?: 1
    start.value = slot?.start_node?.toString() ?: selfStudy?.start ?: ""
    end.value = slot?.end_node?.toString() ?: selfStudy?.end ?: ""
    weeks.value = slot?.weeks ?: emptySet()
    saving.value = false
    editing.value = true
}

/** 编辑表单。自习填起止时间（HH:mm），课填起止节次与上课周。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun EditArrangement(
    isStudy: Boolean,
    name: String,
    onNameChange: (String) -> Unit,
    teacher: String,
    onTeacherChange: (String) -> Unit,
    room: String,
    onRoomChange: (String) -> Unit,
    day: Int,
    onDayChange: (Int) -> Unit,
    startNode: String,
    onStartChange: (String) -> Unit,
    endNode: String,
    onEndChange: (String) -> Unit,
    weeks: Set<Int>,
    onWeeksChange: (Set<Int>) -> Unit,
    saving: Boolean,
    onSave: () -> Unit,
    onDelete: (() -> Unit)?,
    onCancel: () -> Unit,
) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(if (isStudy) "自习" else "课程", color = C.txt, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(name, onNameChange, label = { Text("名称") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        if (!isStudy) OutlinedTextField(teacher, onTeacherChange, label = { Text("教师") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(room, onRoomChange, label = { Text(if (isStudy) "地点" else "教室") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            WEEKDAYS_CN.forEachIndexed { i, c -> Pick("周$c", day == i + 1) { onDayChange(i + 1) } }
        }
        Row {
            OutlinedTextField(startNode, onStartChange, label = { Text(if (isStudy) "开始 HH:mm" else "开始节") }, singleLine = true, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            OutlinedTextField(endNode, onEndChange, label = { Text(if (isStudy) "结束 HH:mm" else "结束节") }, singleLine = true, modifier = Modifier.weight(1f))
        }
        if (!isStudy) {
            Text("上课周", color = C.txt2, fontSize = 13.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                (1..20).forEach { w -> Pick("$w", w in weeks) { onWeeksChange(if (w in weeks) weeks - w else weeks + w) } }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onSave, enabled = !saving) { Text(if (saving) "保存中…" else "保存") }
            onDelete?.let { TextButton(onClick = it, enabled = !saving) { Text("删除") } }
            TextButton(onClick = onCancel) { Text("取消") }
        }
    }
}

@Composable
private fun Pick(text: String, on: Boolean, onClick: () -> Unit) {
    Text(
        text, color = if (on) C.bg else C.txt2, fontSize = 12.sp,
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(if (on) C.violet else C.card).clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 5.dp),
    )
}

/** 检查表单，合成新的课表交给 [scheduleEditorCommit]；不合格时只写 [message]。 */
internal fun applyEdit(
    plan: MutableState<Seed?>,
    name: MutableState<String>,
    day: MutableIntState,
    start: MutableState<String>,
    end: MutableState<String>,
    isStudy: MutableState<Boolean>,
    weeks: MutableState<Set<Int>>,
    message: MutableState<String?>,
    sid: MutableState<Int?>,
    room: MutableState<String>,
    scope: CoroutineScope,
    db: CampusDb,
    ctx: Context,
    saving: MutableState<Boolean>,
    editing: MutableState<Boolean>,
    teacher: MutableState<String>,
) {
    val p = plan.value ?: return
    val n = name.value.trim()
    if (n.isEmpty()) { message.value = "名称不能为空"; return }
    val place = room.value.trim().ifEmpty { null }
    val np = if (isStudy.value) {
        val s = runCatching { LocalTime.parse(start.value.trim()) }.getOrNull()
        val e = runCatching { LocalTime.parse(end.value.trim()) }.getOrNull()
        if (s == null || e == null || s >= e) { message.value = "自习时间写成 HH:mm，结束要晚于开始"; return }
        val row = SelfStudy(sid.value ?: ((p.selfstudy.maxOfOrNull { it.id } ?: 0) + 1), day.intValue, n, s.toString(), e.toString(), place)
        p.copy(selfstudy = p.selfstudy.filter { it.id != row.id } + row)
    } else {
        val s = start.value.trim().toIntOrNull()
        val e = end.value.trim().toIntOrNull()
        if (s == null || e == null || s < 1) { message.value = "节次要填数字"; return }
        if (e < s) { message.value = "结束节次不能早于开始节次"; return }
        if (weeks.value.isEmpty()) { message.value = "至少选一周"; return }
        val t = teacher.value.trim().ifEmpty { null }
        val old = p.slots.firstOrNull { it.id == sid.value }
        // A new name or teacher keeps the edited class's credits, category and source.
        val course = p.courses.firstOrNull { it.name == n && it.teacher == t }
            ?: (p.courses.firstOrNull { it.id == old?.course_id } ?: Course(0, n)).copy((p.courses.maxOfOrNull { it.id } ?: 0) + 1, n, t)
        // Exact school times only hold while the units stay as imported.
        val keepTimes = old != null && old.start_node == s && old.end_node == e
        val row = Slot(
            id = old?.id ?: ((p.slots.maxOfOrNull { it.id } ?: 0) + 1), course_id = course.id, day = day.intValue,
            start_node = s, end_node = e, weeks = weeks.value, room = place,
            start_time = old?.start_time?.takeIf { keepTimes }, end_time = old?.end_time?.takeIf { keepTimes },
            source = old?.source ?: "manual",
        )
        p.copy(courses = p.courses.filter { it.id != course.id } + course, slots = p.slots.filter { it.id != row.id } + row)
    }
    message.value = null
    scheduleEditorCommit(scope, db, ctx, saving, plan, editing, message, np)
}

/** 写入本机数据库（没有安排的课一并去掉），重读课表，退出编辑并刷新桌面小组件。 */
internal fun scheduleEditorCommit(
    scope: CoroutineScope,
    db: CampusDb,
    context: Context,
    saving: MutableState<Boolean>,
    plan: MutableState<Seed?>,
    editing: MutableState<Boolean>,
    message: MutableState<String?>,
    np: Seed,
) {
    saving.value = true
    scope.launch {
        try {
            np.copy(courses = np.courses.filter { c -> np.slots.any { it.course_id == c.id } }).writeTo(db)
            plan.value = Seed.read(db)
            editing.value = false
            message.value = "已保存"
            runCatching { TodayWidgetProvider.refresh(context) }
        } catch (e: Exception) {
            message.value = "保存失败：${e.message}"
        } finally {
            saving.value = false
        }
    }
}
