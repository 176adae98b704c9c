/*
 * Shows a full-screen network self-check overlay that runs the check on demand, lists each step's
 * result and lets the user copy it. Three remembered states drive the UI. running labels the main
 * button and blocks re-entry, checks decides whether the copy button and result list appear, and
 * copied switches the copy label. runNow sets those flags, runs SelfCheck.run on the IO
 * dispatcher, publishes the steps, then overwrites diag_last.txt with the formatted text. Pill is
 * the shared rounded button used by all three actions.
 */
package top.bravebex.campus.ui.me

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import top.bravebex.campus.net.CheckStep
import top.bravebex.campus.net.SelfCheck
import top.bravebex.campus.net.Transport

/**
 * 网络自检全屏遮罩：按需跑自检，逐层列出结论，可复制结果。
 * [base]/[version] 显示在底部，也写进复制和落盘的结果里。返回手势在这里不拦截（BackHandler 停用）。
 */
@Composable
fun DiagOverlay(
    ctx: Context,
    base: String,
    version: String,
    transport: Transport,
    token: String?,
    mode: String? = null,
    onClose: () -> Unit,
    handshake: (SelfCheck.Variant, String) -> String = SelfCheck.realHandshake,
) {
    BackHandler(enabled = false, onBack = onClose)

    // Stays empty until the first run finishes, which keeps both the copy button and the result
    // list hidden.
    val checks = remember { mutableStateOf<List<CheckStep>>(emptyList()) }
    // True from the tap until the steps are published; the run button's click handler checks it to
    // refuse a second run.
    val running = remember { mutableStateOf(false) }
    // Cleared by every runNow, so after a rerun the copy button reads 复制结果 again until the new
    // result is copied.
    val copied = remember { mutableStateOf(false) }
    // The scope is tied to the composition, so it is cancelled when the overlay leaves the screen.
    val scope = rememberCoroutineScope()

    fun runNow() {
        // Set before launching so the next recomposition already shows 正在自检… and ignores further
        // taps.
        running.value = true
        copied.value = false
        scope.launch {
            // IO 线程跑自检，任何意外都收成一条失败步骤
            val steps = withContext(Dispatchers.IO) {
                // A thrown Throwable becomes a single failed step named 自检本身崩了. For example, an
                // IOException with message "x" yields the detail "IOException：x".
                runCatching {
                    SelfCheck.run(base, transport, token, handshake = handshake)
                }.getOrElse { t ->
                    listOf(CheckStep("自检本身崩了", false, "${t.javaClass.simpleName}：${t.message}"))
                }
            }
            // This runs after withContext returns, back on the scope's own context, where the
            // state writes trigger recomposition.
            checks.value = steps
            running.value = false
            // 最近一次结果落盘到 diag_last.txt，写失败就忽略。
            runCatching {
                // Each run replaces the previous file. It gets the same formatter output as the
                // clipboard, plus a trailing newline.
                File(ctx.filesDir, "diag_last.txt")
                    .writeText(SelfCheck.format(base, version, steps) + "\n")
            }
        }
    }

    // The scrim colour is ARGB with alpha 0xB3, about 70% opaque black, behind the centred card.
    Box(Modifier.fillMaxSize().background(Color(0xB3000000))) {
        // Modifier order matters here. The first padding is an outer margin, the width cap and
        // rounded background come next, the second padding insets the content, and scrolling is
        // applied last so long results scroll inside the card.
        Column(
            Modifier
                .align(Alignment.Center)
                .padding(20.dp)
                .widthIn(max = 520.dp)
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(18.dp))
                .padding(18.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            Text("网络自检", color = MaterialTheme.colorScheme.onBackground, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            Text(
                "分四层各给一个结论：域名解析 → TCP 443 → 免登录接口 → 带令牌接口。" +
                    "连不上服务器时，一眼看出断在哪一层。",
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.50f), fontSize = 11.sp, lineHeight = 17.sp,
            )
            Spacer(Modifier.height(14.dp))

            // 操作行：一个按钮（跑/重跑）+ 复制（跑过才有内容）+ 关闭
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Pill(if (running.value) "正在自检…" else "跑一次自检", highlighted = true) { if (!running.value) runNow() }
                if (checks.value.isNotEmpty()) {
                    Pill(if (copied.value) "已复制" else "复制结果", highlighted = false) {
                        // The text is built from the steps shown at tap time, with the same base
                        // and version as the saved file.
                        val text = SelfCheck.format(base, version, checks.value)
                        // The call is null-safe: if no clipboard service is returned, nothing is
                        // copied.
                        ctx.getSystemService(ClipboardManager::class.java)
                            ?.setPrimaryClip(ClipData.newPlainText("selfcheck", text))
                        copied.value = true
                    }
                }
                Pill("关闭", highlighted = false) { onClose() }
            }

            if (checks.value.isNotEmpty()) {
                Spacer(Modifier.height(14.dp))
                // Renders one block per step in the order SelfCheck.run returned them. c.ok picks
                // both the icon and the colour.
                checks.value.forEach { c ->
                    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                        Text(
                            (if (c.ok) "✅ " else "❌ ") + c.name,
                            color = if (c.ok) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                            fontSize = 13.sp, fontWeight = FontWeight.Medium,
                        )
                        Spacer(Modifier.height(2.dp))
                        Text(
                            c.detail, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f),
                            fontSize = 11.sp, lineHeight = 16.sp,
                        )
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            // 只显示地址和版本，不显示令牌。
            Text(
                "地址 $base · 版本 $version",
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.35f), fontSize = 10.sp,
            )
            // This line appears only when the caller passes a non-null mode.
            mode?.let {
                Text(
                    "链路模式：$it",
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.35f), fontSize = 10.sp,
                )
            }
        }
    }
}

/**
 * Draws a rounded clickable label. When highlighted it uses a 16% primary background with primary
 * text; otherwise a 7% onBackground background with 80% text. Because clickable comes before
 * padding, the whole padded area responds to taps.
 */
@Composable
private fun Pill(text: String, highlighted: Boolean = false, onClick: () -> Unit) {
    Box(
        Modifier
            .background(
                if (highlighted) MaterialTheme.colorScheme.primary.copy(alpha = 0.16f)
                else MaterialTheme.colorScheme.onBackground.copy(alpha = 0.07f),
                RoundedCornerShape(10.dp),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Text(
            text, fontSize = 12.5.sp,
            color = if (highlighted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f),
        )
    }
}
