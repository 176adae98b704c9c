/*
 * Shows a dashboard built only from the local database. The courses, slots and plans flows are
 * collected as state and update the screen live. The task count, pick count and meta timestamps
 * are read once per db in a LaunchedEffect and do not refresh while the screen stays open. From
 * plans it derives per-day totals and completions for the last 14 days, and from courses and slots
 * a consistency check.
 */
package top.bravebex.campus.ui.board

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.data.remote.PlanApplier
import top.bravebex.campus.data.remote.RemoteSync
import top.bravebex.campus.data.remote.TokenStore
import top.bravebex.campus.school.SchoolProfileCache
import top.bravebex.campus.ui.theme.C
import top.bravebex.campus.ui.theme.digits

/** 看板：4 张统计卡、近 14 天日程图、里程碑和数据自检，都取自本机库。 */
@Composable
fun BoardScreen(db: CampusDb) {
    val ctx = LocalContext.current
    // remember(db) keeps the same flow across recompositions, so the query is not restarted each
    // frame.
    val courses by remember(db) { db.dao().courses() }.collectAsState(initial = emptyList())
    val slots by remember(db) { db.dao().slots() }.collectAsState(initial = emptyList())
    val plans by remember(db) { db.dao().allPlans() }.collectAsState(initial = emptyList())
    var tasks by remember { mutableStateOf(0) }
    var picks by remember { mutableStateOf(0) }
    var meta by remember { mutableStateOf(emptyMap<String, String>()) }
    LaunchedEffect(db) {
        tasks = db.dao().count("task")
        picks = db.dao().count("lib_pick")
        // Keys with no stored value are dropped, so meta only holds entries that exist; the
        // milestones and the last-check line depend on this.
        meta = listOf(PlanApplier.META_ONBOARDED, RemoteSync.META_SYNCED_AT, SchoolProfileCache.K_AT, PlanApplier.META_AUTO_CHECK)
            .mapNotNull { k -> db.dao().metaGet(k)?.let { k to it } }.toMap()
    }
    // today is fixed when the screen is first composed, so the window does not shift at midnight
    // while the screen stays composed.
    val today = remember { LocalDate.now() }
    // The list runs oldest first: index 0 is 13 days ago and the last is today. Each value is an
    // ISO yyyy-MM-dd string, and plan.day is matched to it by string equality.
    val days = (13 downTo 0).map { today.minusDays(it.toLong()).toString() }
    // Each day becomes a pair of total plans and plans whose done is nonzero.
    val perDay = days.map { d -> plans.filter { it.day == d }.let { it.size to it.count { p -> p.done != 0 } } }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 16.dp)) {
        Text("看板", color = C.txt, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 64.dp))
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Stat("课程", "${courses.size}")
            Stat("学习任务", "$tasks")
            Stat("日程完成", "${plans.count { it.done != 0 }}/${plans.size}")
            Stat("收藏", "$picks")
        }

        Section("近 14 天日程")
        Row(Modifier.fillMaxWidth().height(96.dp), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // A floor of 1 avoids division by zero when no day has plans. Example: with top = 4, a
            // day with 2 plans and 1 done gets an outer bar of 88·2/4 + 2 = 46 dp and an inner bar
            // of 22 dp.
            val top = maxOf(1, perDay.maxOf { it.first })
            perDay.forEach { (all, done) ->
                Box(Modifier.weight(1f).height((88f * all / top).dp + 2.dp).background(C.line, RoundedCornerShape(3.dp)), contentAlignment = Alignment.BottomCenter) {
                    Box(Modifier.fillMaxWidth().height((88f * done / top).dp).background(C.violet, RoundedCornerShape(3.dp)))
                }
            }
        }
        // substring(5) drops the year and leaves MM-dd, for both the first and the last day of the
        // window.
        Text("${days.first().substring(5)} — ${days.last().substring(5)} · 共 ${perDay.sumOf { it.first }} 条，完成 ${perDay.sumOf { it.second }} 条",
            color = C.txt3, fontSize = 11.sp, style = digits, modifier = Modifier.padding(top = 4.dp))

        Section("里程碑")
        // The auto-check timestamp is left out of the milestones and shown on its own under the
        // self-check.
        val milestones = listOf(
            PlanApplier.META_ONBOARDED to "完成入门",
            SchoolProfileCache.K_AT to "读到教务信息", RemoteSync.META_SYNCED_AT to "最近一次云端同步",
        ).mapNotNull { (k, label) -> meta[k]?.let { label to it } }
        if (milestones.isEmpty()) Text("还没有。导入课表、登录入门后会记在这里。", color = C.txt3, fontSize = 13.sp)
        milestones.forEach { (label, at) -> Line(label, at) }

        Section("自检")
        val known = courses.map { it.id }.toSet()
        Check("有课表", courses.isNotEmpty(), "${courses.size} 门课、${slots.size} 个上课安排")
        // An orphan is a slot whose course_id matches no loaded course id.
        val orphans = slots.count { it.course_id !in known }
        Check("安排都对得上课", orphans == 0, if (orphans == 0) "全部对得上" else "$orphans 个安排找不到课")
        Check("已登录", TokenStore.token(ctx) != null, if (TokenStore.token(ctx) != null) "可以同步云端计划" else "只用本机数据")
        meta[PlanApplier.META_AUTO_CHECK]?.let { Line("最近自动核对", it) }
    }
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.Stat(label: String, value: String) {
    // Merging descendants lets accessibility services read the value and its label as one item.
    Column(
        Modifier.weight(1f).background(C.card, RoundedCornerShape(12.dp)).padding(vertical = 12.dp).semantics(mergeDescendants = true) {},
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value, color = C.txt, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, style = digits)
        Text(label, color = C.txt3, fontSize = 11.sp)
    }
}

@Composable
private fun Section(title: String) {
    // Each section title gets 20 dp of space above and 8 dp below.
    Spacer(Modifier.height(20.dp))
    Text(title, color = C.txt2, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    Spacer(Modifier.height(8.dp))
}

@Composable
private fun Line(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(label, color = C.txt, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(value, color = C.txt2, fontSize = 13.sp, style = digits)
    }
}

@Composable
private fun Check(label: String, ok: Boolean, detail: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text((if (ok) "✅ " else "⚠️ ") + label, color = if (ok) C.txt else C.amber, fontSize = 13.sp)
        Text(detail, color = C.txt3, fontSize = 11.sp)
    }
}
