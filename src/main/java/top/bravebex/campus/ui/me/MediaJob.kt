/*
 * Holds the progress of one media download at a time as Compose state: start resets the counters
 * for a new item, progress stores the byte counts and derives a percentage, and finish clears
 * everything. Because every field is MutableState, composables that read them recompose on each
 * change.
 */
package top.bravebex.campus.ui.me

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * 媒体下载进度（全局单作业）：start 开始，progress 更新，finish 清空。
 */
object MediaJob {
    val id: MutableState<String?> = mutableStateOf<String?>(null)
    val label: MutableState<String> = mutableStateOf("")
    val pct: MutableState<Int> = mutableStateOf(-1)   // -1=不确定（未知总长），否则 0-100 真实百分比
    val bytes: MutableState<Long> = mutableStateOf(0L)
    val total: MutableState<Long> = mutableStateOf(0L)

    fun start(itemId: String, what: String, totalBytes: Long = 0L) {
        id.value = itemId; label.value = what; pct.value = -1; bytes.value = 0; total.value = totalBytes
    }

    fun progress(now: Long, totalBytes: Long) {
        bytes.value = now
        total.value = totalBytes
        // Multiplying before dividing keeps precision: 512 of 2048 bytes gives 51200/2048 = 25; a
        // total of 0 gives -1, and coerceIn caps overshoot at 100.
        pct.value = if (totalBytes > 0) (now * 100 / totalBytes).toInt().coerceIn(0, 100) else -1
    }

    fun finish() {
        id.value = null; pct.value = -1; bytes.value = 0; total.value = 0; label.value = ""
    }

    fun humanBytes(n: Long): String = when {
        n >= 1024L * 1024 -> "%.1f MB".format(n / 1024.0 / 1024.0)
        // KB uses integer division, so 1536 bytes shows as 1 KB, while 1572864 bytes shows as 1.5
        // MB.
        n >= 1024 -> "${n / 1024} KB"
        else -> "$n B"
    }
}
