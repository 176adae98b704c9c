/*
 * Shows a full-screen picker of art items for portrait or landscape, mixing a locally read catalog
 * with paged remote search through ArtRepo. Three effects share the remembered state: one shows
 * the last cached blank-query list and prefetches animated items, one reads the catalog into
 * curated once, and one reruns the search on query, tick, animOnly or sort and replaces live.
 * Scrolling near the grid end calls the local loadMore, which appends new items from the next
 * page. The grid draws shown, which prefers live and falls back to curated, and the chips, hot
 * words and sort row write the same state; raising tick forces an immediate rerun. ArtCard draws
 * one thumbnail with an animated badge and a progress overlay.
 */
package top.bravebex.campus.ui.me

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.bravebex.campus.ui.theme.C
import top.bravebex.campus.ui.theme.overlaySurface
import top.bravebex.campus.widget.ArtItem
import top.bravebex.campus.widget.ArtRepo

/**
 * The screen reads and writes ArtMemo under this key, and loadMore compares it to spot a changed
 * search. For example, memoKey("", "portrait", true) gives "|portrait|true|time".
 */
private fun memoKey(q: String, orient: String, anim: Boolean, sort: String = "time") = "$q|$orient|$anim|$sort"

/**
 * 图库全屏页：横版/竖版；搜索、只看动图、排序、触底加载更多。
 */
@Composable
fun ArtGalleryScreen(kind: String, target: String, onClose: () -> Unit) {
    // A back press goes through the same callback as the close text, so the caller decides what
    // closing means.
    BackHandler { onClose() }
    val ctx = LocalContext.current
    // The remembered scope survives recomposition and runs page loads from loadMore; every grid
    // item also receives it. Because it runs on the main dispatcher, state writes made after
    // withContext returns happen on the main thread. The SupervisorJob keeps one failing child
    // from cancelling the others.
    val scope = remember { CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate) }

    // Any kind other than "portrait" counts as landscape, both for the title and for the
    // orientation key sent to ArtRepo.
    val portrait = kind == "portrait"
    val orientKey = if (portrait) "portrait" else "landscape"

    var query by remember { mutableStateOf("") }
    // This stays null until the catalog read succeeds, and it stays null if the read fails, which
    // is different from an empty list.
    var curated by remember { mutableStateOf<List<ArtItem>?>(null) }
    // Holds the current remote results plus any appended pages; shown uses it ahead of curated
    // whenever it is not empty.
    var live by remember { mutableStateOf<List<ArtItem>>(emptyList()) }
    // The number of the last page merged into live. The search effect resets it to 1, and loadMore
    // raises it only after a page arrives.
    var page by remember { mutableIntStateOf(1) }
    var hasMore by remember { mutableStateOf(false) }
    // Starts true so the spinner shows until either the catalog read or a search finishes.
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var hint by remember { mutableStateOf<String?>(null) }
    // Typing sets it back to 0, which makes the search effect wait out its debounce; any nonzero
    // value skips that wait.
    var tick by remember { mutableIntStateOf(0) } // 每点一次「搜索」+1，触发重新查询
    // Progress or outcome text written by the effects; the status line shows it only while the
    // grid is empty.
    var stage by remember { mutableStateOf<String?>(null) }
    var animOnly by remember { mutableStateOf(false) }
    // Recomputed on every composition: 30 in animated mode and 60 otherwise. Each request sends
    // the value in effect when it is made.
    val pageLimit = if (animOnly) 30 else 60
    var sort by remember { mutableStateOf("time") }
    // busy and notice are kept as State holders rather than delegated vars because they are handed
    // to each grid item, which can read and write them.
    val busy = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }

    val grid = rememberLazyGridState()
    // Turns true once the first visible item index passes 2; with three columns, that means the
    // second row has reached the top. derivedStateOf recomposes only when the boolean flips, not
    // on every scroll frame.
    val showTop by remember { derivedStateOf { grid.firstVisibleItemIndex > 2 } }

    // 先秒回上次的结果；不在动图模式时顺手在后台预取一批动图进缓存
    LaunchedEffect(orientKey, animOnly, sort) {
        // Reads the blank-query entry whatever the current query is. It fills live only when live
        // is empty, so it never replaces results already on screen, such as after a sort change
        // has cleared live.
        ArtMemo.get(memoKey("", orientKey, animOnly, sort))?.let { cached ->
            if (cached.isNotEmpty() && live.isEmpty()) {
                live = cached
                loading = false
                stage = "\u5148\u663e\u793a\u4e0a\u6b21\u7684\u7ed3\u679c\uff08${cached.size} \u5f20\uff09\uff0c\u6b63\u5728\u540e\u53f0\u5237\u65b0\u2026"
            }
        }
        // Stops here in animated mode, or when animated items for this orientation and sort are
        // already cached. Otherwise it prefetches page one of animated items. animOnly is false at
        // this point, so the prefetch asks for 60 items, while the animated view itself asks for
        // 30.
        if (animOnly || ArtMemo.get(memoKey("", orientKey, true, sort)) != null) return@LaunchedEffect
        // A failed prefetch is swallowed and caches nothing, so the next key change tries again.
        // On success it stores the items that match the orientation, or all items when none match,
        // which is the same fallback the search effect uses.
        runCatching {
            withContext(Dispatchers.IO) {
                ArtRepo.searchLive("", page = 1, orient = orientKey, limit = pageLimit, animOnly = true, sort = sort)
            }
        }.onSuccess { res ->
            ArtMemo.put(
                memoKey("", orientKey, true, sort),
                res.items.filter { it.ofOrient(orientKey) }.ifEmpty { res.items }
            )
        }
    }

    // 读本地图库清单
    LaunchedEffect(Unit) {
        // Runs once for the life of the screen, with fetchCatalog on the IO dispatcher. Portrait
        // keeps every portrait entry; landscape keeps only landscape entries that are also
        // illustrations.
        runCatching { withContext(Dispatchers.IO) { fetchCatalog(ctx) } }
            .onSuccess { all ->
                curated = if (portrait) {
                    all.filter { it.ofOrient("portrait") }
                } else {
                    all.filter { it.ofOrient("landscape") && it.ofKind("illustration") }
                }
            }
            .onFailure { error = "\u56fe\u5e93\u6e05\u5355\u8bfb\u4e0d\u51fa\u6765" }
        // Cleared whether the read succeeded or failed, so the spinner gives way to the
        // empty-state text either way.
        loading = false
    }

    // 搜索 / 切换：最多试两次，第一次失败后等 700ms 再试
    LaunchedEffect(query, tick, animOnly, sort) {
        // The trimmed query goes into both the request and the memo key, so " cat " and "cat"
        // share a cache entry.
        val q = query.trim()
        // With a blank query outside animated mode, the catalog list appears at once while the
        // remote request runs. curated can still be null on the first run because the catalog read
        // runs at the same time; in that case nothing is seeded.
        if (q.isEmpty() && !animOnly) {
            curated?.let { if (live.isEmpty()) live = it }
        }
        if (q.isEmpty() && animOnly) {
            stage = "\u6b63\u5728\u8bfb\u5168\u90e8\u52a8\u56fe\u2026"
        }
        // Each keystroke changes query and restarts this effect, cancelling the pending wait, so a
        // request goes out only after a 400 ms pause. The search key, the search button, the hot
        // words, the sort chips and the retry button raise tick, which restarts the effect and
        // also skips the wait.
        if (tick == 0) delay(400) // 输入防抖；点「搜索」时不等
        loading = true
        error = null
        var lastErr: String? = null
        // `1 until 3` gives attempts 1 and 2, so each run sends at most two requests.
        for (attempt in 1 until 3) {
            stage = when {
                attempt != 1 -> "\u7b2c\u4e00\u6b21\u6ca1\u8fd4\u56de\uff0c\u6b63\u5728\u518d\u8bd5\u4e00\u6b21\u2026"
                q.isEmpty() -> "\u6b63\u5728\u8bfb\u5168\u90e8\u52a8\u56fe\u2026"
                else -> "\u6b63\u5728\u641c\u300c${q}\u300d\u2026\uff08\u6574\u5e93\u67e5\u8be2\uff0c\u7b2c\u4e00\u6b21\u8981\u51e0\u79d2\uff09"
            }
            // runCatching turns any exception from the IO call into a failed Result, so every kind
            // of failure goes through the same retry path.
            val r = runCatching {
                withContext(Dispatchers.IO) {
                    ArtRepo.searchLive(q, page = 1, orient = orientKey, limit = pageLimit, animOnly = animOnly, sort = sort)
                }
            }
            if (r.isSuccess) {
                val res = r.getOrThrow()
                // Items whose orientation does not match are dropped. If that leaves nothing while
                // the server did return items, all of them are shown instead. For example, 40
                // items all marked with the other orientation give 40 shown, not 0.
                val fit = res.items.filter { it.ofOrient(orientKey) }
                val shown = if (fit.isEmpty() && res.items.isNotEmpty()) res.items else fit
                // The exact list being shown is cached under this query's key; the memo effect
                // reads the blank-query entry back later.
                ArtMemo.put(memoKey(q, orientKey, animOnly, sort), shown)
                live = shown
                // A new first page replaces live and resets paging, so the next loadMore asks for
                // page 2.
                page = 1
                hasMore = res.hasMore
                hint = res.hint
                // When the orientation did not match, the run ends here. Its stage lists the
                // distinct orient values received instead of the usual count messages.
                if (fit.isEmpty() && res.items.isNotEmpty()) {
                    stage = "\u63a5\u53e3\u8fd4\u56de ${res.items.size} \u6761\uff0c\u4f46\u65b9\u5411\u6807\u8bb0\u5bf9\u4e0d\u4e0a\uff08${res.items.map { it.orient }.distinct()}\uff09\u2014\u2014 \u5df2\u5148\u5168\u90e8\u663e\u793a"
                    loading = false
                    return@LaunchedEffect
                }
                // The message is chosen by outcome: nothing found (with separate text in animated
                // mode), animated results with or without a query, or plain results. The counts
                // come from fit.size.
                stage = if (fit.isEmpty()) {
                    if (animOnly) {
                        "\u6ca1\u6709\u52a8\u56fe\u4e86 \u2014\u2014 \u6362\u4e2a\u8bcd\u8bd5\u8bd5\uff08\u98ce\u666f / \u5c11\u5973 / \u732b\uff09\uff0c\u6216\u70b9\u300c\u5168\u90e8\u300d\u770b\u9759\u6001"
                    } else {
                        "\u300c${q}\u300d\u8fd9\u6b21\u6ca1\u641c\u5230 \u2014\u2014 \u518d\u70b9\u4e00\u4e0b\u300c\u641c\u7d22\u300d\u591a\u8bd5\u4e00\u6b21"
                    }
                } else if (animOnly) {
                    if (q.isEmpty()) {
                        "\u7cbe\u9009\u52a8\u56fe ${fit.size} \u5f20\uff08\u70b9\u6807\u7b7e\u53ef\u7b5b\uff09"
                    } else {
                        "\u300c${q}\u300d\u627e\u5230 ${fit.size} \u5f20\u52a8\u56fe"
                    }
                } else {
                    "\u300c${q}\u300d\u627e\u5230 ${fit.size} \u5f20"
                }
                // Returning here means the error code after the loop runs only when both attempts
                // have failed.
                loading = false
                return@LaunchedEffect
            }
            // Keeps the last failure's message, or a fallback when the exception has none, for the
            // error text. Only a failed first attempt waits 700 ms before trying again.
            lastErr = r.exceptionOrNull()?.message ?: "\u672a\u77e5\u9519\u8bef"
            if (attempt == 1) delay(700)
        }
        // After two failures, the error shows the last message and stage is cleared so the status
        // line uses its own empty-state text. live keeps whatever it held before.
        error = "\u641c\u7d22\u8d85\u65f6\uff08${lastErr}\uff09\u2014\u2014 \u670d\u52a1\u5668\u8fd9\u6b21\u6ca1\u8d76\u4e0a\uff0c\u518d\u70b9\u4e00\u4e0b\u300c\u641c\u7d22\u300d\uff1b\u591a\u70b9\u51e0\u6b21\u901a\u5e38\u5c31\u51fa\u6765\u4e86"
        stage = null
        loading = false
    }

    // 距底 3 项以内视为触底
    val nearEnd by remember {
        // True when the last visible index lies within 3 of the item count. For example, with 60
        // items and index 57 visible, 57 >= 57 holds. The count includes the spinner item while a
        // page is loading. When nothing is visible, last falls back to 0, so a grid of 3 or fewer
        // items counts as near the end.
        derivedStateOf {
            val total = grid.layoutInfo.totalItemsCount
            val last = grid.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            total > 0 && last >= total - 3
        }
    }
    // Set true by the first scroll of the grid and never reset while the screen stays composed.
    var scrolledOnce by remember { mutableStateOf(false) }
    LaunchedEffect(grid.isScrollInProgress) { if (grid.isScrollInProgress) scrolledOnce = true }

    // 拉下一页，按 id 去重后追加
    fun loadMore() {
        // No request is sent while a first page is loading, while another page is in flight, or
        // after the server has reported no more pages. This keeps at most one page request
        // running.
        if (loading || loadingMore || !hasMore) return
        val q = query.trim()
        // The key is captured before the request so it can be compared afterwards with one rebuilt
        // from the current state.
        val key = memoKey(q, orientKey, animOnly, sort)
        loadingMore = true
        scope.launch {
            // page is read when the coroutine starts: if page is 1, this asks for page 2, and page
            // becomes 2 only on success.
            val next = page + 1
            runCatching {
                withContext(Dispatchers.IO) {
                    ArtRepo.searchLive(q, page = next, orient = orientKey, limit = pageLimit, animOnly = animOnly, sort = sort)
                }
            }.onSuccess { res ->
                // A page of a query or sort that a new first page has since replaced is dropped.
                if (key != memoKey(query.trim(), orientKey, animOnly, sort)) return@onSuccess
                // Only items with unseen ids and a matching orientation are appended. Unlike the
                // first page, there is no fallback to mismatched items, so a page with no matches
                // adds nothing but still advances page.
                val known = live.map { it.id }.toHashSet()
                live = live + res.items.filter { it.ofOrient(orientKey) && it.id !in known }
                page = next
                hasMore = res.hasMore
            }
            // Cleared after success, failure and a dropped page alike. A failure leaves page and
            // hasMore unchanged, so the same page is requested on the next trigger.
            loadingMore = false
        }
    }

    // 只有用户主动滑过一次后，触底才加载
    LaunchedEffect(nearEnd) {
        // The effect restarts only when nearEnd changes, so a load fires when nearEnd turns true.
        // scrolledOnce keeps a short first page, which is near the end from the start, from paging
        // before any scroll.
        if (nearEnd && scrolledOnce) loadMore()
    }

    // When live is empty, animated mode and a non-blank query show nothing, while a blank query
    // shows the catalog (or nothing if it is unread). Duplicate ids are then dropped, keeping the
    // first, because the grid uses id as its item key and lazy grid keys must be unique.
    val shown = when {
        live.isNotEmpty() -> live
        animOnly -> live
        query.isBlank() -> curated ?: emptyList()
        else -> live
    }.let { if (it.size > 1) it.distinctBy { item -> item.id } else it }

    // From top to bottom: header, collapsible search block, mode chips, collapsible hot words,
    // sort row, status, notice, error, and then the grid or the empty state.
    Column(Modifier.fillMaxSize().overlaySurface) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, top = 16.dp, end = 8.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                if (portrait) "\u7ad6\u7248\u56fe\u5e93" else "\u6a2a\u7248\u56fe\u5e93",
                color = C.txt, fontSize = 19.sp, fontWeight = FontWeight.SemiBold
            )
            // The weighted spacer pushes the close text to the right edge.
            Spacer(Modifier.weight(1f))
            Text(
                "\u5173\u95ed",
                Modifier.clickable { onClose() }.padding(horizontal = 12.dp, vertical = 12.dp),
                color = C.txt3, fontSize = 13.sp
            )
        }

        // The search block collapses while showTop is true; the hot word row below does the same.
        AnimatedVisibility(
            visible = !showTop,
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically()
        ) {
            Column {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        Modifier.weight(1f)
                            .background(C.card, RoundedCornerShape(10.dp))
                            .border(1.dp, C.line, RoundedCornerShape(10.dp))
                            .padding(horizontal = 12.dp, vertical = 11.dp)
                    ) {
                        // BasicTextField has no placeholder of its own, so this text is drawn in
                        // the same Box beneath the field while query is empty.
                        if (query.isEmpty()) {
                            Text(
                                if (portrait) "\u641c\u6574\u5e93\uff1a\u5c11\u5973 / \u6a31\u82b1 / \u539f\u795e \u2026"
                                else "\u641c\u6574\u5e93\uff1a\u98ce\u666f / \u57ce\u5e02 / \u661f\u7a7a \u2026",
                                color = C.txt3, fontSize = 12.5.sp
                            )
                        }
                        // Every edit sets tick back to 0 so the search effect debounces. The IME
                        // search action raises tick instead.
                        BasicTextField(
                            value = query,
                            onValueChange = {
                                query = it
                                tick = 0
                            },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = TextStyle(color = C.txt, fontSize = 13.sp),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = { tick++ }),
                            singleLine = true,
                            cursorBrush = SolidColor(C.violet)
                        )
                    }
                    Spacer(Modifier.size(8.dp))
                    // Acts only on a non-blank query; a change to a blank query already reruns the
                    // effect on its own.
                    Box(
                        Modifier.height(44.dp)
                            .background(C.violet.copy(alpha = 0.18f), RoundedCornerShape(10.dp))
                            .border(1.dp, C.violet.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
                            .clickable { if (query.isNotBlank()) tick++ }
                            .padding(horizontal = 16.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("\u641c\u7d22", color = C.violet, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    }
                }
                Text(
                    "\u25b6 \u52a8 = \u4f1a\u52a8\u7684\u753b\u9762\uff0c\u70b9\u4e86\u76f4\u63a5\u5f53\u52a8\u6001\u58c1\u7eb8\uff08\u8981\u4e0b\u6574\u6bb5\u539f\u7247\uff0c\u6bd4\u9759\u6001\u56fe\u6162\u51e0\u79d2\uff09",
                    Modifier.padding(start = 14.dp, top = 8.dp, end = 14.dp),
                    color = C.txt3, fontSize = 10.5.sp
                )
                Text(
                    "\u7d20\u6750\u6765\u81ea\u7b2c\u4e09\u65b9\u56fe\u5e93\uff0c\u753b\u8d28\u548c\u98ce\u683c\u53c2\u5dee\u4e0d\u9f50\uff0c\u7528\u5728\u684c\u9762\u524d\u5148\u770b\u4e00\u773c\uff1b\u9009\u4e2d\u7684\u56fe\u53ea\u4fdd\u5b58\u5728\u8fd9\u53f0\u624b\u673a\u4e0a\u3002",
                    Modifier.padding(start = 14.dp, top = 3.dp, end = 14.dp),
                    color = C.txt3, fontSize = 10.sp, lineHeight = 14.5.sp
                )
            }
        }

        Row(
            Modifier.padding(start = 14.dp, top = 10.dp, end = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The two chips map to animOnly false and true. Tapping the active chip writes an
            // equal value, which changes no state and starts no search. Switching chips does not
            // clear live, so the old list stays visible until the new search replaces it.
            for ((value, label) in listOf(false to "\u5168\u90e8", true to "\u25b6 \u52a8\u56fe")) {
                val on = animOnly == value
                Box(
                    Modifier.clip(RoundedCornerShape(50))
                        .background(if (on) C.violet.copy(alpha = 0.2f) else C.card)
                        .border(1.dp, if (on) C.violet else C.line, RoundedCornerShape(50))
                        .clickable { animOnly = value }
                        .padding(horizontal = 16.dp, vertical = 7.dp)
                ) {
                    Text(
                        label,
                        color = if (on) C.violet else C.txt2,
                        fontSize = 12.sp,
                        fontWeight = if (on) FontWeight.Medium else FontWeight.Normal
                    )
                }
            }
        }

        // The hot word list depends only on orientation.
        val hotWords = if (portrait) {
            listOf("\u539f\u795e", "\u5c11\u5973", "\u6a31\u82b1", "\u6821\u670d", "\u661f\u7a7a", "\u8d5b\u535a", "\u548c\u670d", "\u732b")
        } else {
            listOf("\u539f\u795e", "\u98ce\u666f", "\u57ce\u5e02", "\u591c\u666f", "\u6d77", "\u8d5b\u535a", "\u5929\u7a7a", "\u673a\u7532")
        }
        AnimatedVisibility(
            visible = !showTop,
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically()
        ) {
            Row(
                Modifier.fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(start = 14.dp, top = 8.dp, end = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                for (word in hotWords) {
                    Box(
                        Modifier.clip(RoundedCornerShape(20.dp))
                            .background(
                                if (query.trim() == word) C.violet.copy(alpha = 0.22f) else C.card
                            )
                            .border(
                                1.dp,
                                if (query.trim() == word) C.violet.copy(alpha = 0.6f) else C.line,
                                RoundedCornerShape(20.dp)
                            )
                            .clickable {
                                // Tapping the selected word clears the query; tapping any other
                                // word selects it. tick++ skips the debounce, so clearing a word
                                // reloads the blank-query list at once.
                                query = if (query.trim() == word) "" else word
                                tick++
                            }
                            .padding(horizontal = 13.dp, vertical = 7.dp)
                    ) {
                        Text(
                            word,
                            color = if (query.trim() == word) C.violet else C.txt2,
                            fontSize = 12.sp
                        )
                    }
                }
            }
        }

        // The keys go into the sort parameter of ArtRepo and into the memo key; the labels are for
        // display only.
        val sorts = listOf("time" to "\u65f6\u95f4", "hot" to "\u70ed\u95e8", "score" to "\u8bc4\u5206")
        Row(
            Modifier.fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(start = 14.dp, top = 6.dp, end = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("\u6392\u5e8f", color = C.txt3, fontSize = 10.5.sp)
            for ((key, label) in sorts) {
                val on = sort == key
                Box(
                    Modifier.clip(RoundedCornerShape(14.dp))
                        .background(if (on) C.violet.copy(alpha = 0.2f) else Color.Transparent)
                        .border(1.dp, if (on) C.violet.copy(alpha = 0.55f) else C.line, RoundedCornerShape(14.dp))
                        .clickable {
                            // Only a different sort does anything. Clearing live and paging keeps
                            // the old order off screen and lets the memo effect, which is keyed on
                            // sort, show a cached blank-query list for the new sort. tick++ skips
                            // the debounce.
                            if (!on) {
                                sort = key
                                page = 1
                                hasMore = false
                                live = emptyList()
                                tick++
                            }
                        }
                        .padding(horizontal = 10.dp, vertical = 4.dp)
                ) {
                    Text(label, color = if (on) C.violet else C.txt2, fontSize = 10.5.sp)
                }
            }
            // Any sort other than "hot" or "score" gets the default caption.
            Text(
                when (sort) {
                    "hot" -> "\u6309\u603b\u8d5e\u6570"
                    "score" -> "\u6309\u8d5e\u6570\u00f7\u53d1\u5e03\u5929\u6570"
                    else -> "\u56fe\u6e90\u9ed8\u8ba4\u987a\u5e8f"
                },
                color = C.txt3, fontSize = 9.5.sp
            )
        }

        // This extra tip appears only for a blank query outside animated mode.
        if (query.isBlank() && !animOnly) {
            Text(
                "\u641c\u4e0d\u5230\u5c31\u518d\u70b9\u4e00\u6b21\u300c\u641c\u7d22\u300d\u2014\u2014 \u67e5\u7684\u662f\u6574\u5e93\uff0c\u5076\u5c14\u8981\u7b49\u4e0a\u6e38\u51e0\u79d2",
                Modifier.padding(start = 16.dp, top = 6.dp),
                color = C.txt3, fontSize = 10.sp
            )
        }

        // Starts from a mode-specific count of shown and adds a suffix: loading more, more pages
        // available, end reached, or nothing when the list is empty.
        var status = (
            if (animOnly && query.isBlank()) "\u52a8\u56fe ${shown.size} \u5f20"
            else if (query.isBlank()) "\u5168\u90e8 ${shown.size} \u5f20 \u00b7 \u5f80\u4e0b\u6ed1\u7ee7\u7eed\u52a0\u8f7d \u00b7 \u641c\u5173\u952e\u8bcd\u53ef\u67e5\u6574\u5e93"
            else if (animOnly) "\u300c${query.trim()}\u300d\u627e\u5230 ${shown.size} \u5f20\u52a8\u56fe"
            else "\u300c${query.trim()}\u300d\u627e\u5230 ${shown.size} \u5f20"
            ) + (
            if (loadingMore) " \u00b7 \u6b63\u5728\u52a0\u8f7d\u66f4\u591a\u2026"
            else if (hasMore) " \u00b7 \u5f80\u4e0b\u6ed1\u7ee7\u7eed\u52a0\u8f7d"
            else if (shown.isNotEmpty()) " \u00b7 \u5df2\u7ecf\u5230\u5e95\u4e86"
            else ""
            )
        // These overrides apply only to an empty grid: stage first, then the loading text, then a
        // no-results text. With items on screen, stage never appears.
        if (shown.isEmpty() && stage != null) {
            status = stage!!
        } else if (loading && shown.isEmpty()) {
            status = "\u8bfb\u53d6\u4e2d\u2026"
        } else if (shown.isEmpty()) {
            status = if (animOnly) {
                "\u6ca1\u6709\u52a8\u56fe \u2014\u2014 \u6362\u4e2a\u8bcd\u8bd5\u8bd5\uff08\u98ce\u666f / \u5c11\u5973 / \u732b\uff09"
            } else {
                "\u6ca1\u641c\u5230\uff0c\u518d\u70b9\u4e00\u6b21\u300c\u641c\u7d22\u300d"
            }
        }
        Text(
            status,
            Modifier.padding(start = 16.dp, top = 7.dp, bottom = 2.dp),
            color = C.txt3, fontSize = 10.5.sp
        )

        // notice is the same State holder given to every grid item, so text written there shows
        // above the grid.
        notice.value?.let {
            Text(
                it,
                Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = C.amber, fontSize = 12.sp
            )
        }
        error?.let {
            Text(
                it,
                Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                color = C.amber, fontSize = 11.5.sp, lineHeight = 17.sp
            )
        }

        // An empty list shows a spinner while loading. Otherwise it shows res.hint from the last
        // search, or a default text, plus a retry button that raises tick and reruns the search
        // with no debounce.
        if (loading && shown.isEmpty()) {
            CenterHint("\u6b63\u5728\u8bfb\u56fe\u5e93\u2026", true)
        } else if (shown.isEmpty()) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CenterHint(
                    hint ?: if (query.isBlank()) "\u8fd9\u6279\u91cc\u8fd8\u6ca1\u6709\u56fe"
                    else "\u6ca1\u641c\u5230\u300c${query.trim()}\u300d\uff0c\u6362\u4e2a\u8bcd\u8bd5\u8bd5"
                )
                Spacer(Modifier.height(6.dp))
                TextButton(onClick = { tick++ }) {
                    Text(
                        if (animOnly) "\u91cd\u65b0\u8bfb\u4e00\u6b21\u52a8\u56fe" else "\u91cd\u65b0\u641c\u4e00\u6b21",
                        color = C.violet, fontSize = 12.sp
                    )
                }
            }
        } else {
            // Three fixed columns. weight(1f) gives the grid the remaining height of the Column,
            // so the lazy grid is measured with bounded height.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.weight(1f),
                state = grid,
                contentPadding = PaddingValues(14.dp, 8.dp, 14.dp, 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keying items by id keeps positions and remembered state with the right item when
                // pages are appended. ArtGalleryItemContent returns a function, which is called
                // with this item scope and the index.
                items(shown.size, key = { shown[it].id }) { i ->
                    ArtGalleryItemContent(shown, ctx, scope, target, onClose, busy, notice)(this, i)
                }
                // The spinner is an extra grid item, so it also counts toward the total that
                // nearEnd compares against.
                if (loadingMore) {
                    item {
                        CircularProgressIndicator(Modifier.padding(8.dp).size(20.dp), color = C.violet)
                    }
                }
            }
        }
    }
}

// Loads the next page and appends the items that are new and match the orientation.
private fun loadMore(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    query: MutableState<String>,
    orientKey: String,
    pageLimit: Int,
    page: MutableIntState,
    animOnly: MutableState<Boolean>,
    sort: MutableState<String>,
    live: MutableState<List<ArtItem>>,
) {
    if (refreshing.value || loadingMore.value || !hasMore.value) return
    loadingMore.value = true
    scope.launch {
        val trimmedQuery = query.value.trim()
        runCatching {
            withContext(Dispatchers.IO) {
                searchArtPage(trimmedQuery, orientKey, pageLimit, page, animOnly, sort)
            }
        }.onSuccess { r ->
            val have = live.value.mapTo(HashSet()) { it.id }
            live.value = live.value + r.items.filter { it.id !in have && it.ofOrient(orientKey) }
            page.intValue += 1
            hasMore.value = r.hasMore
        }
        loadingMore.value = false
    }
}

@Composable
private fun CenterHint(text: String, showSpinner: Boolean = false) {
    // Fills the space and lays content from the top, 60 dp down inside 32 dp of padding; it is not
    // centred vertically.
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(60.dp))
        if (showSpinner) {
            // Only the height is constrained; a 12 dp gap separates the spinner from the text.
            CircularProgressIndicator(
                modifier = Modifier.height(22.dp),
                strokeWidth = 2.dp,
                color = C.violet
            )
            Spacer(Modifier.height(12.dp))
        }
        Text(text, color = C.txt3, fontSize = 12.5.sp)
    }
}

/*
 * Draws one gallery card: its loaded image, an animated badge and, while busy,
 * a progress overlay fed by MediaJob.
 */
@Composable
internal fun ArtCard(item: ArtItem, busy: Boolean, onClick: () -> Unit) {
    // IO 线程加载位图
    val bmpState: State<Bitmap?> = produceState<Bitmap?>(initialValue = null, key1 = item.id) {
        // Loads the thumbnail on the IO dispatcher, and the load restarts when item.id changes.
        // Until a bitmap arrives, or if artCardThumb yields null, the card shows only its
        // background fill.
        value = withContext(Dispatchers.IO) { artCardThumb(item) }
    }
    val imageBitmap: Bitmap? = bmpState.value

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(if (item.orient == "portrait") 0.75f else 1.7777778f)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF1B1824))
            .border(1.dp, C.line, RoundedCornerShape(10.dp))
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        if (imageBitmap != null) {
            Image(
                bitmap = imageBitmap.asImageBitmap(),
                contentDescription = item.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // The badge is drawn only for animated items, in the top-right corner above the image.
        if (item.animated) {
            Row(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(0xA6000000))
                    .padding(horizontal = 6.dp, vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) { Text("▶ 动", color = Color.White, fontSize = 9.5.sp) }
        }
        // The overlay appears only while busy, and it reads MediaJob's progress values on each
        // composition.
        if (busy) {
            val pct = MediaJob.pct.value
            val bytes = MediaJob.bytes.value
            Box(
                modifier = Modifier.fillMaxSize().background(Color(0x88000000)),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = C.violet,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.height(6.dp))
                    // A pct of zero or more shows as a percentage. A negative pct switches to the
                    // formatted byte count; for example, -1 shows humanBytes(bytes).
                    Text(
                        if (pct >= 0) "$pct%" else MediaJob.humanBytes(bytes),
                        color = Color.White,
                        fontSize = 10.sp,
                    )
                }
            }
        }
    }
}

// Small helpers that write or read state values used by the gallery screen.
private fun setFirstItems(state: MutableState<List<ArtItem>>, list: List<ArtItem>) {
    state.value = list
}
private fun setSecondItems(state: MutableState<List<ArtItem>>, list: List<ArtItem>) {
    state.value = list
}
private fun setSelectedTab(state: MutableIntState, i: Int) {
    state.intValue = i
}
private fun setTitleText(state: MutableState<String>, s: String) {
    state.value = s
}
private fun setSubtitleText(state: MutableState<String>, s: String) {
    state.value = s
}
private fun setPageIndex(state: MutableIntState, i: Int) {
    state.intValue = i
}
private fun setQueryText(state: MutableState<String>, s: String) {
    state.value = s
}
private fun setHintText(state: MutableState<String>, s: String) {
    state.value = s
}
private fun setSelectedName(state: MutableState<String>, s: String) {
    state.value = s
}
/**
 * internal, so other files in the same module can use it to write into a detail text holder.
 */
internal fun setDetailText(state: MutableState<String>, s: String) {
    state.value = s
}
internal fun setDetailTitle(state: MutableState<String>, s: String) {
    state.value = s
}
private fun readFirstFlag(state: State<Boolean>): Boolean = state.value
private fun readSecondFlag(state: State<Boolean>): Boolean = state.value
private fun readBitmap(state: State<Bitmap>): Bitmap = state.value
