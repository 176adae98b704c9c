package top.bravebex.campus.update

/** 断点续传的响应头解析。 */
object UpdateResume {
    /** `Content-Range: bytes start-end/total` → (start, total)；total 为 `*` 时记 -1；格式不对返回 null。 */
    fun parseContentRange(value: String?): Pair<Long, Long>? {
        val m = Regex("""^\s*bytes\s+(\d+)-(\d+)/(\d+|\*)\s*$""").find(value ?: return null) ?: return null
        return m.groupValues[1].toLong() to (m.groupValues[3].toLongOrNull() ?: -1L)
    }
}
