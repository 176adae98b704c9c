/*
 * Shows the exam schedule and the grade transcript from a stored EamsRecords snapshot, as two
 * Compose screens built on one shared scaffold. RecordsScaffold reads the snapshot once through
 * loadRecords on the IO dispatcher and shows a loading line until that read finishes. It then
 * passes the records and their snapshot time to a content lambda, which adds LazyColumn items.
 * Each screen shows EmptyHint when its list is empty; otherwise it adds its rows and ends with
 * SourceNote.
 */
package top.bravebex.campus.ui.records

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.LocalDate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.school.EamsRecords
import top.bravebex.campus.school.ExamEntry
import top.bravebex.campus.school.GradeEntry
import top.bravebex.campus.ui.theme.C
import top.bravebex.campus.ui.theme.digits
import top.bravebex.campus.ui.theme.pageSurface

/** “考试安排”原生页：教务「考试信息」列表，按剩余天数高亮临近的考试。 */
@Composable
fun ExamScreen(db: CampusDb) = RecordsScaffold("考试安排", db) { records, at ->
    val exams = records?.exams.orEmpty()
    // A null snapshot becomes an empty list through orEmpty, so "no snapshot yet" and "no exams"
    // show the same hint.
    if (exams.isEmpty()) {
        item { EmptyHint("教务暂无已排定的考试", "期末周前考试尚未排定。学校发布考试安排与考场后，下拉好课表即可在此查看。") }
    } else {
        // Read once here and passed to every row, so all countdowns use the same day.
        val today = LocalDate.now()
        items(exams) { ExamRow(it, today) }
        item { SourceNote(at) }
    }
}

/** “成绩”原生页：教务「学生成绩单」—— 学期考试成绩 + 学分绩点 + 课程平均绩点。 */
@Composable
fun GradeScreen(db: CampusDb) = RecordsScaffold("成绩", db) { records, at ->
    val grades = records?.grades.orEmpty()
    if (grades.isEmpty()) {
        item {
            EmptyHint(
                "教务暂无已出的成绩",
                "有成绩后，下拉好课表即可更新。师大分五档成绩（优秀/良好/中等/及格/不及格），平均绩点取各科绩点的简单平均。",
            )
        }
    } else {
        // The non-null assertion holds: grades is non-empty only when records was non-null,
        // because orEmpty turns null into an empty list.
        item { GradeSummary(records!!) }
        items(grades) { GradeRow(it) }
        item { SourceNote(at) }
    }
}

/** 两个记录页共用骨架：标题 + 读快照 + 懒列表，空态由 content 自管。 */
@Composable
private fun RecordsScaffold(title: String, db: CampusDb, content: LazyListScope.(EamsRecords?, String?) -> Unit) {
    var records by remember { mutableStateOf<EamsRecords?>(null) }
    var at by remember { mutableStateOf<String?>(null) }
    // This separate flag tells "not read yet" apart from "read, but no snapshot". Without it, a
    // null records value would show the empty hint before the read had finished.
    var loaded by remember { mutableStateOf(false) }
    // The Unit key runs the read once each time the screen enters composition, so the snapshot is
    // not reloaded while the screen stays open.
    LaunchedEffect(Unit) {
        val (r, a) = withContext(Dispatchers.IO) { loadRecords(db) }
        // These writes run after withContext returns to the effect's coroutine, and they trigger
        // recomposition into the list branch.
        records = r; at = a; loaded = true
    }
    Column(Modifier.fillMaxSize().pageSurface) {
        Row(Modifier.fillMaxWidth().padding(start = 22.dp, top = 44.dp, end = 22.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = C.txt, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        }
        if (!loaded) {
            Text("正在读取…", Modifier.padding(22.dp), color = C.txt3, fontSize = 13.sp)
        } else {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 22.dp, end = 22.dp, bottom = 28.dp),
            ) {
                content(records, at)
            }
        }
    }
}

@Composable
internal fun ExamRow(e: ExamEntry, today: LocalDate) {
    // daysFrom can return null, and then no countdown tag is drawn.
    val days = e.daysFrom(today)
    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(e.name.orEmpty(), color = C.txt, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.weight(1f))
            // Only exams from today up to 60 days ahead get a tag; past exams and later ones show
            // none. For example, 2 gives "2 天后" in red, and 5 gives the same pattern in the
            // secondary colour.
            if (days != null && days in 0..60) {
                val tag = when (days) { 0L -> "今天"; 1L -> "明天"; else -> "$days 天后" }
                Text(tag,
                    color = if (days <= 3) C.red else C.txt2,
                    fontSize = 12.sp, style = digits)
            }
        }
        Spacer(Modifier.height(4.dp))
        // 时间 · 考场 一行
        val sub = listOfNotNull(e.time, e.room?.let { "考场 $it" }).joinToString(" · ")
        if (sub.isNotBlank()) {
            Text(sub, color = C.txt2, fontSize = 12.sp)
        }
        // Blank type or status strings are removed as well as nulls, so an empty status adds no
        // stray " · ".
        val meta = listOfNotNull(e.type, e.status).filter { it.isNotBlank() }
        if (meta.isNotEmpty()) {
            Spacer(Modifier.height(3.dp))
            Text(meta.joinToString(" · "), color = C.txt3, fontSize = 11.sp)
        }
        Spacer(Modifier.height(10.dp))
        Box(Modifier.fillMaxWidth().height(1.dp).background(C.line))
    }
}

@Composable
internal fun GradeSummary(r: EamsRecords) {
    Column(
        Modifier.fillMaxWidth().padding(bottom = 10.dp)
            .background(C.card, RoundedCornerShape(14.dp)).padding(14.dp),
    ) {
        Text("${r.grades.size} 门课程", color = C.txt2, fontSize = 13.sp)
        Spacer(Modifier.height(6.dp))
        Row {
            r.averagePoint?.let {
                // Shown only when the records carry an average, formatted to two decimals, so
                // 3.456 shows as 3.46.
                Text("平均绩点 ${String.format("%.2f", it)}", color = C.txt, fontSize = 14.sp, style = digits)
            }
            // A zero or negative credit total hides the credits text and the spacer in front of
            // it.
            if (r.totalCredits > 0.0) {
                Spacer(Modifier.width(16.dp))
                Text("已修 ${trimZeros(r.totalCredits)} 学分", color = C.txt, fontSize = 14.sp, style = digits)
            }
        }
        Spacer(Modifier.height(6.dp))
        Text("平均绩点按教务给的单科绩点直接平均（未按学分加权）", color = C.txt3, fontSize = 10.sp)
    }
}

/**
 * Whole numbers lose their ".0" (3.0 gives "3"); fractional values keep Double's own text (2.5
 * gives "2.5").
 */
private fun trimZeros(v: Double): String =
    if (v == Math.floor(v)) v.toInt().toString() else v.toString()

@Composable
internal fun GradeRow(g: GradeEntry) {
    Row(Modifier.fillMaxWidth().padding(vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(g.name.orEmpty(), color = C.txt, fontSize = 14.sp)
            // Credits and grade point are each optional, so the line can hold one part, both parts
            // or nothing.
            val sub = listOfNotNull(g.credits?.let { "$it 学分" }, g.point?.let { "绩点 $it" }).joinToString(" · ")
            if (sub.isNotBlank()) {
                Spacer(Modifier.height(3.dp))
                Text(sub, color = C.txt3, fontSize = 11.sp)
            }
        }
        // The score is shown as the text it is stored as, for example a grade word or a number,
        // with a dash when it is missing.
        Text(g.score ?: "—", color = C.txt, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, style = digits)
    }
}

@Composable
internal fun EmptyHint(head: String, tail: String) {
    Column(Modifier.fillMaxWidth().padding(top = 20.dp)) {
        Text(head, color = C.txt2, fontSize = 14.sp)
        Spacer(Modifier.height(6.dp))
        Text(tail, color = C.txt3, fontSize = 12.sp, lineHeight = 19.sp)
    }
}

@Composable
internal fun SourceNote(at: String?) {
    Spacer(Modifier.height(18.dp))
    // With no snapshot time the suffix is empty, and the note reads without a time.
    val snap = at?.let { "，本机快照 $it" }.orEmpty()
    Text(
        "读自教务「考试信息 / 学生成绩单」$snap。更新课表时会一起刷新；只保存在这台手机上。",
        color = C.txt3, fontSize = 10.sp, lineHeight = 16.sp,
    )
}
