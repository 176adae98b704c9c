package top.bravebex.campus.update

/** 断点续传的响应头解析。 */
object UpdateResume {
    /** `Content-Range: bytes start-end/total` → (start, total)；total 为 `*` 时记 -1；格式不对返回 null。 */
    fun parseContentRange(value: String?): Pair<Long, Long>? {
        val m = Regex("""^\s*bytes\s+(\d+)-(\d+)/(\d+|\*)\s*$""").find(value ?: return null) ?: return null
        return m.groupValues[1].toLong() to (m.groupValues[3].toLongOrNull() ?: -1L)
    }

    /**
     * 从 [offset] 续传时，响应头决定正文怎么接：206 且起点对得上才续写；200 是整包，从 0 重写；
     * 206 起点不对或 416 说明本地进度作废，清掉从头来；其余状态放弃这一次。
     */
    fun decide(offset: Long, head: StreamHead): ResumeDecision = when {
        head.code == 206 && head.startsAt == offset -> ResumeDecision.Append(offset)
        head.code == 206 -> ResumeDecision.Restart("续传起点不对：要 $offset，给了 ${head.startsAt}")
        head.code == 200 -> ResumeDecision.Append(0)
        head.code == 416 -> ResumeDecision.Restart("续传范围无效")
        else -> ResumeDecision.Reject("HTTP ${head.code}")
    }
}
