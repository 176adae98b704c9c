/*
 * Shows a full-screen picker of the built-in animated background presets, filtered live by a
 * search box, and applies the tapped preset either to the home-screen widget or to the app
 * background depending on target. The query state drives the filtered list, the list drives the
 * grid, and each tap writes the chosen preset and records its name in applied. The feedback line
 * and the highlighted cell both read applied, so the last choice stays marked while the screen is
 * open. The system back gesture and the close label both go through onClose.
 */
package top.bravebex.campus.ui.me

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import top.bravebex.campus.ui.theme.AppearanceStore
import top.bravebex.campus.ui.theme.C
import top.bravebex.campus.ui.theme.DYN_PRESETS
import top.bravebex.campus.ui.theme.DynThumb
import top.bravebex.campus.ui.theme.dynPresetsMatching
import top.bravebex.campus.ui.theme.overlaySurface
import top.bravebex.campus.widget.WidgetDyn
import top.bravebex.campus.widget.WidgetThemes

/**
 * 动态主题库 —— 浏览内置动态背景预设，点选后写入。
 *
 * 全屏浮层。按 target 分流：target 为 "widget" 时应用到桌面小组件，
 * 否则写入 App 背景。
 */
@Composable
fun DynLibraryScreen(target: String, onClose: () -> Unit) {
    // Back is routed to onClose so the overlay closes instead of the back press going past this
    // screen.
    BackHandler { onClose() }
    val ctx = LocalContext.current
    var query by remember { mutableStateOf("") }
    // Starts as null every time the screen opens, so nothing is highlighted at first even if a
    // preset is already in use.
    var applied by remember { mutableStateOf<String?>(null) } // 反馈最近点选的名字
    // Filtering runs only when query changes, not on every recomposition. An empty query goes
    // straight to dynPresetsMatching like any other value.
    val shown = remember(query) { dynPresetsMatching(query) }

    Column(modifier = Modifier.fillMaxSize().overlaySurface.statusBarsPadding()) {
        // ── 标题栏 ──
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 14.dp, end = 8.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("动态主题库", color = C.txt, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(8.dp))
            // Only an exact match with TARGET_WIDGET selects the widget label. Any other target
            // string falls into the app-background branch here and in the click handler below.
            Text(if (target == TARGET_WIDGET) "用于桌面小组件" else "用于 App 背景",
                color = C.txt3, fontSize = 10.5.sp)
            // The weighted spacer takes the leftover width and pushes the close label to the right
            // edge.
            Spacer(Modifier.weight(1f))
            Text("关闭", color = C.txt3, fontSize = 13.sp,
                modifier = Modifier.clickable(onClick = onClose).padding(horizontal = 12.dp, vertical = 10.dp))
        }

        // ── 搜索 ──
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.weight(1f)
                .background(C.card, RoundedCornerShape(10.dp))
                .border(1.dp, C.line, RoundedCornerShape(10.dp))
                .padding(horizontal = 12.dp, vertical = 11.dp)) {
                // The hint is drawn beneath the text field in the same Box and disappears as soon
                // as one character is typed.
                if (query.isEmpty()) Text("搜：雪 / 雨 / 星 / 粉 / 赛博 …", color = C.txt3, fontSize = 12.5.sp)
                // The list is re-filtered on every keystroke through query, so the search key
                // action has nothing left to trigger.
                BasicTextField(
                    value = query, onValueChange = { query = it },
                    singleLine = true,
                    textStyle = TextStyle(color = C.txt, fontSize = 13.sp),
                    cursorBrush = SolidColor(C.violet),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = {}),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The clear action appears only while there is text. Tapping it resets query, which
            // restores the full list.
            if (query.isNotEmpty()) {
                Spacer(Modifier.width(8.dp))
                Text("清空", color = C.violet, fontSize = 12.5.sp,
                    modifier = Modifier.clickable { query = "" }
                        .padding(horizontal = 10.dp, vertical = 8.dp))
            }
        }

        // ── 反馈：刚点了哪个 ──
        Text(
            "共 ${DYN_PRESETS.size} 款 · 当前 ${shown.size} 款" +
                (applied?.let { " · 已换成「$it」" } ?: ""),
            color = if (applied != null) C.violet else C.txt3,
            fontSize = 10.5.sp, modifier = Modifier.padding(start = 16.dp, top = 8.dp),
        )

        // When nothing matches, the hint is shown and the rest of the Column is skipped. The
        // title, search box and count line stay visible.
        if (shown.isEmpty()) {
            Text("没有匹配的动效。试试：雪、雨、星、萤火、气泡、紫、粉",
                color = C.txt3, fontSize = 12.sp,
                modifier = Modifier.padding(24.dp))
            return@Column
        }

        // ── 2 列网格：每格 = 缩略图 + 名字 ──
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            contentPadding = PaddingValues(start = 14.dp, top = 8.dp, end = 14.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.weight(1f),
        ) {
            // Keys come from preset ids, and a lazy grid rejects duplicate keys, so every preset
            // id must be unique.
            items(shown, key = { it.id }) { p ->
                Column(modifier = Modifier.clickable {
                    // 按 target 分流写入：小组件或 App 背景。
                    if (target == TARGET_WIDGET) {
                        // The widget path builds a widget spec from the preset's kind and tint
                        // colour. It does not use p.spec, which only the app-background path
                        // writes.
                        WidgetThemes.applyNow(ctx, WidgetDyn.spec(p.kind, p.tint.argb))
                    } else {
                        AppearanceStore.setBackground(ctx, p.spec)
                    }
                    // The name is set after the write call returns, so the feedback line changes
                    // only once the apply call has finished without throwing.
                    applied = p.name
                }) {
                    // 缩略图按 kind 与 tint 缓存
                    val bmp = remember(p.kind, p.tint.argb) { DynThumb.bitmap(p.kind, p.tint.argb, 360) }
                    Box(modifier = Modifier.fillMaxWidth().height(96.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .border(1.dp, C.line, RoundedCornerShape(12.dp))) {
                        // Crop fills the fixed 96 dp box, trimming the bitmap when its aspect
                        // ratio differs from the cell's.
                        Image(bmp.asImageBitmap(), p.name, contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxSize())
                    }
                    Spacer(Modifier.height(5.dp))
                    // Highlighting compares names, not ids, so presets that share a name would all
                    // turn violet together.
                    Text(p.name, color = if (applied == p.name) C.violet else C.txt2,
                        fontSize = 11.5.sp)
                }
            }
        }
    }
}
