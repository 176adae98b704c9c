/*
 * Builds the text for the refresh bar. summary tries epoch milliseconds, then an ISO timestamp
 * with an offset, then a local ISO timestamp, and shows the first that parses in the system time
 * zone. If none parses, the raw text is shown.
 */
package top.bravebex.campus.ui.common

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** 刷新条的文案。 */
object RefreshLogic {
    private val SHOWN = DateTimeFormatter.ofPattern("M月d日 HH:mm")

    /** 上次刷新时刻（毫秒时间戳或 ISO 时间）；没有记录时提示还没刷新过。 */
    fun summary(lastSyncedAt: String?): String {
        val raw = lastSyncedAt?.trim().orEmpty()
        if (raw.isEmpty()) return "还没从云端刷新过"
        // An offset timestamp such as one ending in +08:00 is converted to the device zone; a
        // local timestamp without an offset is shown unchanged.
        val at = raw.toLongOrNull()?.let { LocalDateTime.ofInstant(Instant.ofEpochMilli(it), ZoneId.systemDefault()) }
            ?: runCatching { OffsetDateTime.parse(raw).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(raw) }.getOrNull()
            ?: return "最近更新 $raw"
        return "最近更新 ${at.format(SHOWN)}"
    }

    /**
     * A null extra is left out. Example: doneText(3, 5, null) gives "已刷新：3 门课 · 5 项任务".
     */
    fun doneText(courses: Int, tasks: Int, extra: String?): String =
        listOfNotNull("已刷新：$courses 门课", "$tasks 项任务", extra).joinToString(" · ")

    fun failText(message: String): String = "刷新失败：$message"
}
