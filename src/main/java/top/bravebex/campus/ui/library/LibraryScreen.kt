package top.bravebex.campus.ui.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.bravebex.campus.data.library.Library
import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.data.local.Course
import top.bravebex.campus.net.ApiResult
import top.bravebex.campus.net.CampusApi
import top.bravebex.campus.net.Catalog
import top.bravebex.campus.net.CatalogItem
import top.bravebex.campus.ui.theme.C

/** 资源目录的状态，由 [LibraryScreen] 持有，各行读写。 */
internal class LibraryHandle(val db: CampusDb, val api: CampusApi, val scope: CoroutineScope) {
    /** 0 按课程，1 按类型。 */
    val mode = mutableIntStateOf(0)
    val query = mutableStateOf("")
    /** 「按课程」里点开的课名；null 时列出全部课。 */
    val course = mutableStateOf<String?>(null)
    /** 「按类型」选中的类型；空串为全部。 */
    val kind = mutableStateOf("")
    val rows = mutableStateOf<List<Library.CourseRow>>(emptyList())
    val courses = mutableStateOf<List<Course>>(emptyList())
    /** 勾选的资料 url。 */
    val picked = mutableStateOf<Set<String>>(emptySet())
    /** 已在清单里的 url。 */
    val added = mutableStateOf<Set<String>>(emptySet())
    val statusText = mutableStateOf("")
    /** 加课之后加一，重读我的课。 */
    val tick = mutableStateOf(0)
    val busy = mutableStateOf(false)
    /** 目录没读出来时的原因。 */
    val failed = mutableStateOf<String?>(null)
    val reload = mutableIntStateOf(0)
    val status: String? get() = statusText.value.ifEmpty { null }

    /** 一次只跑一个写操作，跑完放开按钮。 */
    fun act(action: suspend () -> Unit) {
        if (busy.value) return
        busy.value = true
        scope.launch { try { action() } finally { busy.value = false } }
    }
}

@Composable
fun LibraryScreen(db: CampusDb) {
    val scope = rememberCoroutineScope()
    val handle = remember(db) { LibraryHandle(db, CampusApi(), scope) }
    var catalog by remember { mutableStateOf<Catalog?>(null) }
    LaunchedEffect(handle.reload.intValue) {
        handle.failed.value = null
        when (val r = handle.api.catalog()) {
            is ApiResult.Ok -> catalog = r.value
            is ApiResult.Err -> handle.failed.value = r.message
        }
    }
    // My courses decide each row's match and the order of the rows.
    LaunchedEffect(catalog, handle.tick.value) {
        handle.courses.value = loadCourses(db)
        reloadAdded(db, handle.added)
        val mine = handle.courses.value
        handle.rows.value = Library.sortedRows(
            catalog?.courses.orEmpty().map { Library.CourseRow(it.name, it.count, Library.matchCourse(mine, it.name)) },
            mine.takeIf { it.isNotEmpty() },
        )
    }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 18.dp), contentPadding = PaddingValues(bottom = 24.dp)) {
        item { HeaderItem(handle)(this) }
        item { ModeRowItem(handle)(this) }
        item { SearchRowItem(handle)(this) }
        if (handle.status != null) item { StatusItem(handle)(this) }
        when {
            catalog == null && handle.failed.value != null -> item { FailRowItem(handle)(this) }
            catalog == null -> item { noteRow("正在读取资源目录…", C.txt3) }
            handle.mode.intValue == 1 -> item { ItemListItem(handle, catalog)(this) }
            handle.course.value == null -> item { CourseListItem(handle)(this) }
            else -> item { CourseDetailItem(handle, catalog)(this) }
        }
    }
}

@Composable
internal fun header(handle: LibraryHandle) {
    Column(Modifier.padding(top = 6.dp)) {
        Text("公共资源目录", color = C.txt, style = MaterialTheme.typography.headlineSmall)
        Text("按课程 / 按类型挑链接，加到自己的清单", Modifier.padding(vertical = 6.dp), color = C.txt3)
    }
}

@Composable
internal fun modeRow(handle: LibraryHandle) {
    Row {
        listOf("按课程", "按类型").forEachIndexed { i, label ->
            TextButton({ handle.mode.intValue = i }) { Text(label, color = if (handle.mode.intValue == i) C.cyan else C.txt3) }
        }
    }
}

@Composable
internal fun searchRow(handle: LibraryHandle) {
    OutlinedTextField(handle.query.value, { handle.query.value = it }, Modifier.fillMaxWidth(), label = { Text("搜索课程或资料") }, singleLine = true)
}

@Composable
internal fun courseList(handle: LibraryHandle) {
    val q = handle.query.value.trim()
    val rows = handle.rows.value.filter { q.isEmpty() || it.name.contains(q, ignoreCase = true) }
    Column {
        if (rows.isEmpty()) noteRow(if (q.isEmpty()) "目录里还没有课程" else "没有对上「$q」的课程", C.txt3)
        rows.forEach { row ->
            Column(Modifier.fillMaxWidth().clickable { handle.course.value = row.name }.padding(vertical = 10.dp)) {
                Text(row.name, color = C.txt)
                Text("${row.count} 条${if (row.course != null) " · 我的课" else ""}", color = C.txt3, style = MaterialTheme.typography.bodySmall)
            }
            HorizontalDivider(color = C.line)
        }
    }
}

@Composable
internal fun courseDetail(handle: LibraryHandle, catalog: Catalog?) {
    val name = handle.course.value ?: return
    val ctx = LocalContext.current
    val items = catalog?.items.orEmpty().filter { it.course == name }
    Column {
        TextButton({ handle.course.value = null }) { Text("‹ 全部课程", color = C.txt2) }
        Text(name, color = C.txt, style = MaterialTheme.typography.titleMedium)
        items.forEach { itemRow(handle, it) }
        Row {
            addButton(handle, items)
            TextButton({ handle.act { addCourseFromLibrary(ctx, handle.api, name, handle.db, handle.statusText, handle.tick) } }, enabled = !handle.busy.value) { Text("加入我的课程") }
        }
    }
}

@Composable
internal fun itemList(handle: LibraryHandle, catalog: Catalog?) {
    val q = handle.query.value.trim()
    val items = catalog?.items.orEmpty().filter { item ->
        (handle.kind.value.isEmpty() || item.kind == handle.kind.value) &&
            (q.isEmpty() || listOf(item.title, item.course, item.source, item.note).any { it.contains(q, ignoreCase = true) })
    }
    Column {
        Row {
            (listOf("" to "全部") + catalog?.kinds.orEmpty().map { it.key to "${it.label} ${it.count}" }).forEach { (key, label) ->
                TextButton({ handle.kind.value = key }) { Text(label, color = if (handle.kind.value == key) C.cyan else C.txt3) }
            }
        }
        if (items.isEmpty()) noteRow("没有符合的资料", C.txt3)
        items.forEach { itemRow(handle, it) }
        addButton(handle, items)
    }
}

@Composable
internal fun failRow(handle: LibraryHandle) {
    Column {
        noteRow("资源目录没读出来：${handle.failed.value.orEmpty()}", C.red)
        TextButton({ handle.reload.intValue += 1 }) { Text("重试") }
    }
}

@Composable
internal fun noteRow(text: String, color: Color) {
    Text(text, Modifier.padding(vertical = 4.dp), color = color, style = MaterialTheme.typography.bodySmall)
}

/** 一条资料：不在清单里的可勾选，已在清单里的可移出。 */
@Composable
private fun itemRow(handle: LibraryHandle, item: CatalogItem) {
    val inList = item.url in handle.added.value
    val ticked = item.url in handle.picked.value
    Row(
        Modifier.fillMaxWidth().toggleable(ticked, enabled = !inList) { on ->
            handle.picked.value = if (on) handle.picked.value + item.url else handle.picked.value - item.url
        }.padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (!inList) Checkbox(ticked, null)
        Column(Modifier.weight(1f)) {
            Text(item.title, color = C.txt)
            Text(listOf(item.kindLabel, item.source).filter { it.isNotBlank() }.joinToString(" · "), color = C.txt3, style = MaterialTheme.typography.bodySmall)
        }
        if (inList) TextButton({ handle.act { removeFromLibrary(handle.db, item.url, handle.statusText, handle.added) } }, enabled = !handle.busy.value) { Text("移出") }
    }
}

/** 「加入我的课单」：把 [items] 里勾了的加进清单。 */
@Composable
private fun addButton(handle: LibraryHandle, items: List<CatalogItem>) {
    val chosen = items.filter { it.url in handle.picked.value }
    TextButton({ handle.act { addChosenCourses(chosen, handle.courses, handle.db, handle.statusText, handle.picked, handle.added) } }, enabled = chosen.isNotEmpty() && !handle.busy.value) {
        Text(if (chosen.isEmpty()) "加入我的课单" else "加入我的课单（${chosen.size}）")
    }
}
