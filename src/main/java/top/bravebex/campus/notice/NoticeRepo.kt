/*
 * Fetches notices from a JSON endpoint, finds the first one whose id is not in a persisted seen
 * set, and downloads its image as a Bitmap. fetch parses the array into Notice objects.
 * firstUnseen reads the seen set from SharedPreferences, then calls fetch. markSeen adds one id
 * and trims the set. fetch, firstUnseen and image all do network work on the caller's thread.
 */
package top.bravebex.campus.notice

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.json.JSONObject
import top.bravebex.campus.net.Hosts
import top.bravebex.campus.net.Net
import java.io.ByteArrayOutputStream

// 推送公告：拉端点、已读去重、附图。
// 字段逐键取，缺失给默认；非对象或 id 为空的条目跳过。
object NoticeRepo {
    /**
     * A getter, so Hosts.base is evaluated on every use rather than once.
     */
    private val BASE: String get() = Hosts.base("https://notice.example")
    private const val NAME = "campus_notice"
    private const val K_SEEN = "seen_ids"       // 已读 id 集

    // 拉端点。非 200 或缺 items 返回空表；网络或解析异常上抛由调用方处理。
    fun fetch(): List<Notice> {
        val r = Net.dial.call("GET", "$BASE/api/art/notice",
            mapOf("Accept" to "application/json"), null)
        if (r.code != 200) return emptyList()
        val arr = JSONObject(r.text).optJSONArray("items") ?: return emptyList()
        // Entries keep server order, so firstUnseen returns the earliest unseen entry in the
        // array.
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val id = o.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            Notice(
                id = id,
                title = o.optString("title").ifBlank { "公告" },
                body = o.optString("body"),
                link = o.optString("link"),
                image = o.optString("image"),
                ts = o.optLong("ts"),
            )
        }
    }

    // 已读 id 集。
    private fun seen(ctx: Context): Set<String> =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getStringSet(K_SEEN, emptySet())?.toSet()
            ?: emptySet()

    // 第一条 id 未读的公告；拉取失败返回 null。fetch 在调用方线程跑。
    fun firstUnseen(ctx: Context): Notice? {
        val s = seen(ctx)
        // Any exception from fetch becomes null. A network failure and "all already seen" both
        // look the same to the caller.
        return runCatching { fetch().firstOrNull { it.id !in s } }.getOrNull()
    }

    // 记为已读，只保留最近 200 个 id。
    fun markSeen(ctx: Context, id: String) {
        // Adding an id that is already present changes nothing. The list is cut to 200 entries
        // before it is written back.
        val next = (seen(ctx) + id).toList().takeLast(200).toSet()
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putStringSet(K_SEEN, next).apply()
    }

    // 拉图字节解码。空 url 直接 null；失败吞返 null。
    fun image(url: String): Bitmap? {
        if (url.isBlank()) return null
        // Anything not starting with "http" is appended to BASE as is. For example, "/img/a.png"
        // gives BASE + "/img/a.png", and no slash is inserted.
        val full = if (url.startsWith("http")) url else "$BASE$url"
        return runCatching {
            val buf = ByteArrayOutputStream()
            // Chunks are collected in memory first. decodeByteArray returns null for bytes it
            // cannot decode, and thrown errors are caught by runCatching.
            Net.dial.stream(full) { chunk, size, _ ->
                buf.write(chunk, 0, size)
            }
            val bytes = buf.toByteArray()
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }.getOrNull()
    }
}
