/*
 * Shows a labelled row of font chips, one per FontOpt entry, and saves the tapped font to either
 * the widget store or the app store. Local state cur starts from that store's saved value and is
 * set on each tap, so the highlight moves without reading the store again. The optional onPicked
 * callback runs after each save.
 */
package top.bravebex.campus.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private const val K_APP = "app_font"
private const val K_WIDGET = "widget_font"

/**
 * 单字体选择胶囊。[isWidget] 决定选哪个 store —— App 整体字体和
 * 桌面小组件字体解耦，改一处不动另一处。
 */
@Composable
fun FontPicker(isWidget: Boolean, onPicked: () -> Unit = {}) {
    val ctx = LocalContext.current
    val store: FontStore = if (isWidget) WidgetFont else AppFont
    // Keying remember on isWidget makes a switch between stores re-read the saved font; without
    // the key, cur would keep the other store's choice.
    var cur by remember(isWidget) { mutableStateOf(store.read(ctx)) }
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(if (isWidget) "小组件字体" else "App 字体", color = C.txt3, fontSize = 11.sp)
            Spacer(Modifier.weight(1f))
            Text("只改这一边", color = C.txt3, fontSize = 9.5.sp)
        }
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            for (f in FontOpt.entries) {
                // A chip is selected when its id matches cur's id, so at most one entry in the row
                // is highlighted unless ids repeat.
                val sel = f.id == cur.id
                // Each label is drawn in its own font family, so the chip previews that font; on a
                // tap the code saves to the store, updates cur, then calls onPicked.
                Text(f.label,
                    Modifier.clip(RoundedCornerShape(8.dp))
                        .background(if (sel) C.violet.copy(alpha = 0.16f) else C.card)
                        .border(1.dp, if (sel) C.violet.copy(alpha = 0.5f) else C.line,
                            RoundedCornerShape(8.dp))
                        .clickable { store.set(ctx, f); cur = f; onPicked() }
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                    color = if (sel) C.violet else C.txt2,
                    fontSize = 11.sp, fontFamily = f.compose)
            }
        }
    }
}
