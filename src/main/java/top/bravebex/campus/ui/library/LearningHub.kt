/*
 * Lays out a three-tab learning hub and, for its first tab, a web search screen that sends a
 * trimmed keyword, keeps only the newest response, and filters the result list locally by resource
 * kind. Each search bumps a generation counter, and a response, error or end of busy state is
 * applied only while its captured generation is still current. The set of saved URLs is loaded
 * from the database and shared with each row through state holders, together with the browser URL
 * and hint message. Scrolling the list or pressing outside the search header moves focus to the
 * screen itself and hides the keyboard.
 */
package top.bravebex.campus.ui.library

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.net.ApiResult
import top.bravebex.campus.net.CampusApi
import top.bravebex.campus.net.LearningSearchResult
import top.bravebex.campus.ui.theme.C

@Composable
fun LearningHub(db: CampusDb) {
    // Tab index survives configuration changes; 0 and 1 pick the search and directory tabs, and
    // any other value shows favorites.
    var mode by rememberSaveable { mutableIntStateOf(0) }
    val manager = LocalFocusManager.current
    val controller = LocalSoftwareKeyboardController.current
    // Each tab press drops focus and hides the keyboard before switching, so a text field's
    // keyboard does not stay open over the next tab.
    Column(Modifier.fillMaxSize()) { Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 14.dp)) {
        listOf("全网搜索", "资源目录", "我的收藏").forEachIndexed { i, text ->
            TextButton({ manager.clearFocus(true); controller?.hide(); mode = i }) { Text(text, color = if (mode == i) C.cyan else C.txt3) }
        } }; Box(Modifier.weight(1f), Alignment.TopStart) { when (mode) {
            0 -> WebLearningSearch(db)
            1 -> LibraryScreen(db)
            else -> FavoritesScreen(db)
        } } }
}

/**
 * When search is null, requests go through a CampusApi kept for the life of this composable.
 */
@Composable
fun WebLearningSearch(
    db: CampusDb,
    search: (suspend (String, String) -> ApiResult<LearningSearchResult>)? = null,
) {
    val context = LocalContext.current
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // The outer Column takes this requester and is focusable, so focus taken off the text field
    // has a defined place to land.
    val focusSink = remember { FocusRequester() }
    var searchBounds by remember { mutableStateOf(Rect.Zero) }
    // The press position is local to the Column; adding this root offset lets it be compared with
    // searchBounds as root coordinates.
    var containerOrigin by remember { mutableStateOf(Offset.Zero) }
    val api = remember { CampusApi() }
    val scope = rememberCoroutineScope()
    // Kept as a state holder so row content can set the URL that replaces this screen with the
    // browser.
    val browser = remember { mutableStateOf<String?>(null) }
    var openUrl by browser
    var kind by rememberSaveable { mutableStateOf("all") }
    // A fresh list state per filter so each filter starts at the top
    val listState = key(kind) { rememberLazyListState() }
    // True while the first item is showing and scrolled less than 96 px; an offset of 120 on item
    // 0 gives false, which hides the header and shows the back-to-top button.
    val atTop by remember(listState) { derivedStateOf { listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset < 96 } }
    var query by rememberSaveable { mutableStateOf("") }
    var result by remember { mutableStateOf<LearningSearchResult?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var job by remember { mutableStateOf<Job?>(null) }
    var generation by remember { mutableIntStateOf(0) }
    val savedState = remember { mutableStateOf(emptySet<String>()) }
    var saved by savedState
    val saving = remember { mutableStateOf(emptySet<String>()) }
    // URLs that have already triggered a reload of saved URLs, so each row reloads the set at most
    // once.
    var knownSaved by remember { mutableStateOf(emptySet<String>()) }
    val hintState = remember { mutableStateOf<String?>(null) }
    var hint by hintState
    // The set is reloaded whenever db changes, with the load run on the IO dispatcher.
    LaunchedEffect(db) { saved = withContext(Dispatchers.IO) { LoadPickedUrls(db)(this) } }
    val url = openUrl
    // Returning early keeps the list and effects below out of composition while the browser is
    // open; closing it clears openUrl and the search screen comes back.
    if (url != null) { ResourceBrowser(url) { openUrl = null }; return }
    // Keyed on the scroll flag, so the body runs each time scrolling starts or stops and acts only
    // on start.
    LaunchedEffect(listState.isScrollInProgress) { if (listState.isScrollInProgress) { focus.clearFocus(true); focusSink.requestFocus(); keyboard?.hide() } }
    fun submit(selectedKind: String = kind) {
        focus.clearFocus(true); focusSink.requestFocus(); keyboard?.hide(); val q = query.trim()
        // A one-character query or one over 120 characters is rejected before any request, and an
        // already running search is left alone.
        if (q.length !in 2..120) { error = "请输入2–120字的学习关键词"; return }
        // Only the newest request may update the state
        job?.cancel(); generation += 1; val request = generation; result = null; error = null; busy = true
        scope.launch { listState.scrollToItem(0) }
        // Timeout is caught before the general cancellation case because it is a subtype; other
        // cancellations are rethrown, and finally clears busy only for the current generation so
        // an older job cannot end a newer spinner.
        job = scope.launch {
            // Every request uses the same fixed source label, and the injected search takes
            // precedence over the API.
            try { val value = withTimeout(30_000) { search?.invoke(q, "全网检索") ?: api.learningSearch(q, "全网检索") }; if (request != generation) return@launch
                (value as? ApiResult.Ok)?.let { result = it.value } ?: run { error = "搜索未成功（${(value as ApiResult.Err).code}）：${value.message}" }
            } catch (exception: TimeoutCancellationException) { if (request == generation) error = "搜索超时，请重试" }
            catch (exception: CancellationException) { throw exception }
            catch (exception: Exception) { if (request == generation) error = "无法连接搜索服务，请检查网络后重试" }
            finally { if (request == generation) busy = false }
        }
    }
    // Filtering happens on the stored result, so changing kind never sends a new request; with
    // kind "video" only items whose kind is "video" remain.
    val visible = result?.let { current -> current.copy(items = current.items.filter { kind == "all" || it.kind == kind }) }
    // Listening on the Initial pass sees each press before children handle it, and nothing is
    // consumed, so taps still reach buttons and rows.
    Column(Modifier.fillMaxSize().focusRequester(focusSink).focusable().onGloballyPositioned { containerOrigin = it.positionInRoot() }.pointerInput(Unit) {
        // A press outside the search header dismisses the keyboard
        awaitPointerEventScope { while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // Only a fresh press counts; moves and releases are skipped.
            val down = event.changes.firstOrNull { it.pressed && !it.previousPressed } ?: continue
            if (!searchBounds.contains(down.position + containerOrigin)) { focus.clearFocus(true); focusSink.requestFocus(); keyboard?.hide() }
        } }
    }.padding(horizontal = 18.dp)) {
        // The clear action cancels the job and bumps the generation, so a response still in flight
        // is dropped instead of reappearing.
        AnimatedVisibility(atTop) { SearchHeader(query, { query = it }, kind, focus, keyboard, scope, listState, ::submit, api, { searchBounds = it }, busy, focusSink, error, { job?.takeUnless { it.isCancelled }?.cancel(); job = null; generation += 1; busy = false; error = null; result = null; scope.launch { listState.scrollToItem(0) } }) }
        if (!atTop) TextButton({ focus.clearFocus(true); keyboard?.hide(); scope.launch { listState.animateScrollToItem(0) } }) { Text("↑ 回到顶部") }
        // Changing kind also swaps in a fresh list state through key(kind) and scrolls it to the
        // top.
        Row(Modifier.horizontalScroll(rememberScrollState())) { listOf("all" to "全部", "video" to "视频课程", "document" to "教程文档", "practice" to "练习题解").forEach { (k, label) ->
            TextButton({ focus.clearFocus(true); focusSink.requestFocus(); keyboard?.hide(); kind = k; scope.launch { listState.animateScrollToItem(0) } }, Modifier.testTag("search-kind-$k")) { Text(label, color = if (kind == k) C.cyan else C.txt3) }
        } }
        // Row content writes hintState to report a save outcome; dismissing or confirming clears
        // it.
        hint?.let { AlertDialog({ hint = null }, { TextButton({ hint = null }) { Text("知道了") } }, title = { Text("白名单校验") }, text = { Text(it) }) }
        if (busy) { LinearProgressIndicator(Modifier.fillMaxWidth()); Text("正在检索与去重…", color = C.txt3) }
        // Retry runs submit again with the current query and kind.
        error?.let { Text(it, color = C.txt2); TextButton({ submit() }) { Text("重试") } }
        // The example sets query first, and submit reads the new value at once because the write
        // goes straight to the state.
        if (visible == null && !busy && error == null) { Text("试试搜索", Modifier.padding(top = 12.dp), color = C.txt2); listOf("高等数学 极限", "C语言 指针", "大学英语 听力", "线性代数 特征值").forEach { example -> TextButton({ query = example; submit() }) { Text(example) } }
            Text("搜索词发送给全网搜索服务。请勿输入学号、密码等个人信息。结果按相关性和来源信号排序，不冒充人工审核。", Modifier.padding(top = 12.dp), color = C.txt3) }
        if (visible != null) {
            // The count is of the filtered items, not of the whole response.
            Text("${visible.items.size} 条结果 · ${if (visible.cached) "近期缓存" else "全网检索"}${if (visible.partial) " · 部分搜索源响应" else ""}", color = C.txt3)
            val items = visible.items
            LazyColumn(Modifier.weight(1f), listState, contentPadding = PaddingValues(bottom = 24.dp)) {
                if (items.isEmpty()) item { Text("没有符合当前筛选的外部结果。可切换筛选或重新输入课程名、题型、教材版本后搜索。", color = C.txt2) }
                // Rows are keyed by URL, so each URL may appear only once in the list.
                itemsIndexed(items, key = { _, it -> it.url }) { index, item ->
                    LaunchedEffect(item.url) { if (item.url !in knownSaved) { knownSaved = knownSaved + item.url; saved = withContext(Dispatchers.IO) { LoadPickedUrls(db)(this) } } }
                    // The item is marked saved only after the write succeeds. The outcome shows in
                    // the hint dialog.
                    with(LearningSearchItemContent(items, scope, db, browser, savedState, saving, hintState)) { invoke(index) }
                }
                // The attribution line always comes last, even when no item matches the filter.
                item { Text(visible.attribution, Modifier.padding(14.dp), color = C.txt3) }
            }
        }
    }
}
