/*
 * Shows the user's saved library picks from the database as a searchable, type-filtered list, with
 * removal and an in-app browser for opening one. A load effect fills the pick list, and each
 * recomposition then derives the visible rows from that list, the type key and the search text.
 * Tapping a row stores its URL, which swaps the whole screen for the browser until its back action
 * clears it. Removal goes through a confirmation dialog whose button receives the shared busy,
 * list, pending and message states, and failure text appears in a separate message dialog.
 */
package top.bravebex.campus.ui.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.bravebex.campus.data.library.Library
import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.ui.theme.C

@Composable
fun FavoritesScreen(db: CampusDb) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Held as state objects rather than delegated vars so the same holders for list, pending pick,
    // busy flag and message can be handed to UnpickButton.
    val list = remember { mutableStateOf<List<Library.LibPick>>(emptyList()) }
    // Starts true so the progress bar shows and the empty-state text stays hidden until the first
    // load ends.
    val loading = remember { mutableStateOf(true) }
    // An empty kind means no type filter; any other value must equal LibPick.kind exactly.
    var kind by remember { mutableStateOf("") }
    var query by remember { mutableStateOf("") }
    val pendingRemove = remember { mutableStateOf<Library.LibPick?>(null) }
    val removeBusy = remember { mutableStateOf(false) }
    val removeMessage = remember { mutableStateOf<String?>(null) }
    var openUrl by remember { mutableStateOf<String?>(null) }

    // While a favorite is open, the in-app browser replaces the list.
    if (openUrl != null) {
        ResourceBrowser(startUrl = openUrl!!, onBack = { openUrl = null })
        // Returning here skips the rest of the screen, so the load effect leaves composition; when
        // onBack clears openUrl it re-enters and loads the picks again.
        return
    }

    LaunchedEffect(db) {
        try {
            // Runs the loader on the IO dispatcher and replaces the list only if it finishes
            // without throwing.
            list.value = withContext(Dispatchers.IO) { LoadPicks(db)(this) }
        } catch (e: Exception) {
            // A load failure reuses the message dialog, and the list keeps its previous contents.
            removeMessage.value = "收藏读取失败，请重新进入重试"
        } finally {
            // Cleared on success and failure alike, so the progress bar never stays up after an
            // error.
            loading.value = false
        }
    }

    // A pick passes when its kind matches (or no kind is set) and, for a non-blank query, any of
    // title, source, note or course contains the query ignoring case; for example, query "calc"
    // keeps a pick whose course is "Calculus". distinctBy then keeps only the first pick for each
    // URL, which keeps the lazy list's url keys unique.
    val filtered = list.value
        .filter { pick ->
            (kind.isEmpty() || pick.kind == kind) &&
                (query.isBlank() ||
                    listOf(pick.title, pick.source, pick.note, pick.course).any { piece ->
                        piece.contains(query, ignoreCase = true)
                    })
        }
        .distinctBy { it.url }

    Column(Modifier.fillMaxSize().padding(horizontal = 18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("我的收藏", style = MaterialTheme.typography.headlineSmall, color = C.txt)
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("搜索收藏") },
            singleLine = true,
        )
        Row(verticalAlignment = Alignment.Top) {
            listOf(
                "" to "全部",
                "video" to "视频",
                "doc" to "文档",
                "practice" to "练习",
            ).forEach { (key, label) ->
                TextButton(onClick = { kind = key }) {
                    // The button whose key equals the current kind gets a distinct color to mark
                    // the active filter.
                    Text(label, color = if (key == kind) C.cyan else C.txt3)
                }
            }
        }
        if (loading.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        if (!loading.value && filtered.isEmpty()) {
            // Tells apart having no favorites at all from having some that the search text or type
            // filter hides.
            Text(if (list.value.isEmpty()) "还没有收藏。在全网搜索或资源目录中收藏资料，即可在这里查看。" else "没有匹配的收藏，试试其他关键词或类型。", color = C.txt2)
        }
        // weight(1f) gives the list whatever height is left under the title, search field and
        // filter row.
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 24.dp)) {
            // URLs serve as item keys, and they are unique only because of the distinctBy above.
            items(filtered, key = { it.url }) { pick ->
                val kindIcon = when (pick.kind) {
                    "video" -> "▶"
                    "doc" -> "📄"
                    "practice" -> "✏"
                    else -> "📁"
                }
                // Setting openUrl makes the next recomposition take the early browser branch.
                ElevatedCard(Modifier.fillMaxWidth().padding(vertical = 2.dp).clickable {
                    openUrl = pick.url
                }) {
                    Row(Modifier.fillMaxWidth().padding(12.dp)) {
                        Text(kindIcon, modifier = Modifier.padding(end = 12.dp), style = MaterialTheme.typography.titleMedium)
                        Column(Modifier.weight(1f)) {
                            Text(pick.title, color = C.txt, maxLines = 2)
                            if (pick.source.isNotBlank()) Text(pick.source, color = C.txt2, style = MaterialTheme.typography.labelSmall)
                            // The course line is shown only for practice picks.
                            if (pick.kind == "practice" && pick.course.isNotBlank()) Text("科目：${pick.course}", color = C.txt2, style = MaterialTheme.typography.labelSmall)
                        }
                        // Only opens the confirmation; taps while a removal is running are
                        // ignored.
                        IconButton(onClick = {
                            if (!removeBusy.value) pendingRemove.value = pick
                        }) { Icon(Icons.Outlined.DeleteOutline, "移除收藏", tint = C.txt3) }
                    }
                }
            }
        }
    }

    // Both outside dismissal and Cancel are blocked while removeBusy is true, so a running removal
    // cannot lose its dialog.
    pendingRemove.value?.let { pick ->
        AlertDialog(
            onDismissRequest = { if (!removeBusy.value) pendingRemove.value = null },
            title = { Text("移除收藏") },
            text = { Text("${pick.title}\n仅从你的收藏中移除，不影响原网页。") },
            // The dialog closes only on success. On failure it stays open under the message dialog
            // so the user can retry.
            confirmButton = { UnpickButton(scope, db, pick, removeBusy, list, pendingRemove, removeMessage).invoke { Text(if (removeBusy.value) "移除中…" else "移除") } },
            dismissButton = {
                TextButton(enabled = !removeBusy.value, onClick = { pendingRemove.value = null }) { Text("取消") }
            },
        )
    }
    // Dismissing only clears the message; it does not reload or retry anything.
    removeMessage.value?.let { message ->
        AlertDialog(
            onDismissRequest = { removeMessage.value = null },
            confirmButton = { TextButton(onClick = { removeMessage.value = null }) { Text("好") } },
            title = { Text("提示") },
            text = { Text(message) },
        )
    }
}
