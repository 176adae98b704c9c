/*
 * Shows a picker for the text tint of either the app or the home-screen widget, chosen by
 * isWidget. It reads the current key from the matching TextTint state and shows its option name.
 * It lays out one clickable round swatch per TextTint option, and a tap stores that key through
 * the matching setter. Below the swatches it shows an amber warning when the chosen color has low
 * contrast against C.bg, then a fixed note on what the setting affects.
 */
package top.bravebex.campus.ui.theme

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TextTintPicker(
    ctx: Context,
    isWidget: Boolean = false,
    label: String = if (isWidget) "小组件文字颜色" else "App 文字颜色",
    onPicked: () -> Unit = {},
) {
    var v by remember { mutableIntStateOf(0) }
    // The same isWidget flag also picks the setter used on click, so the highlight and the write
    // always refer to the same stored tint.
    val cur = if (isWidget) TextTint.widgetState.value else TextTint.state.value
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = C.txt3, fontSize = 11.sp, modifier = Modifier.weight(1f))
        // Falls back to the label "默认" when cur matches no key in TextTint.options.
        Text(
            TextTint.options.firstOrNull { it.first == cur }?.second ?: "默认",
            color = C.violet, fontSize = 11.sp,
        )
    }
    Spacer(Modifier.height(6.dp))
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextTint.options.forEach { (key, name) ->
            val selected = cur == key
            // A key that TextTint.parse cannot turn into a color is drawn with C.txt.
            val sample: Color = TextTint.parse(key) ?: C.txt
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Box(
                    Modifier
                        .size(28.dp).clip(CircleShape)
                        .background(sample)
                        .border(
                            if (selected) 2.dp else 1.dp,
                            if (selected) C.violet else C.line,
                            CircleShape,
                        )
                        .clickable {
                            // The choice is stored before onPicked runs, so a caller reacting to
                            // onPicked sees the new value.
                            if (isWidget) TextTint.setWidget(ctx, key) else TextTint.set(ctx, key)
                            v++
                            onPicked()
                        },
                )
                Spacer(Modifier.height(3.dp))
                Text(name, color = if (selected) C.violet else C.txt3, fontSize = 9.sp)
            }
        }
    }
    Spacer(Modifier.height(4.dp))
    // 对比度提示：选了一个在当前底色上会很淡的颜色时，给一行琥珀色说明，不强制改也不弹窗。
    val sample = TextTint.parse(cur)
    // A null parse result skips the warning. Otherwise the threshold is a contrast ratio of 2.0
    // against C.bg: for example, 1.6 shows the warning and 2.4 does not.
    val thinOnBg = sample != null &&
        TextTint.contrast(sample, C.bg) < 2.0f
    if (thinOnBg) {
        Text(
            if (isWidget) "这个颜色在现在的卡片底色上会很淡 —— 换个颜色或换个主题更清楚"
            else "这个颜色在现在的主题底色上会很淡 —— 换个颜色或换个主题更清楚",
            color = C.amber, fontSize = 10.sp, lineHeight = 15.sp,
        )
        Spacer(Modifier.height(3.dp))
    }
    // This note shows in every state, with or without the contrast warning.
    Text(
        if (isWidget) "只改桌面卡片上的字，不影响 App 里的文字。字看不清时先来这里换一个。"
        else "只改 App 里的字，不影响桌面小组件。背景会自动压一层幕保证看得清。",
        color = C.txt3, fontSize = 10.sp, fontWeight = FontWeight.Normal,
        lineHeight = 15.sp,
    )
}
