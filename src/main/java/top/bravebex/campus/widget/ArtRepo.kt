/*
 * Loads lists of art items from two sources, then downloads their images. One source is a static
 * catalog JSON that is cached on disk. The other is a paged live search endpoint. Each JSON entry
 * becomes an ArtItem, and blank fields get defaults. Both list paths request through Net.dial.call
 * and build absolute URLs from BASE. Downloads try Net.dial.stream first and fall back to a plain
 * HttpURLConnection. Decoded thumbnails go into one shared LruCache keyed by item id, which
 * clearThumbs empties.
 */
package top.bravebex.campus.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject
import top.bravebex.campus.net.Hosts
import top.bravebex.campus.net.Net

/**
 * 封面图库：服务器实时搜（/api/art/search）与静态目录（catalog.json）。
 */
object ArtRepo {

    /**
     * A getter, so Hosts.base runs on every access and each URL is built from its value at call
     * time.
     */
    val BASE: String get() = Hosts.base("https://art-host.example")
    const val DIR = "/updates/art"

    // 缩略图内存缓存（最多 24 张）
    private val thumbs = LruCache<String, Bitmap>(24)

    /** 图库清单的绝对 URL */
    fun catalogUrl(): String = "$BASE$DIR/catalog.json"

    /**
     * For example, "a/b.png" becomes "$BASE/updates/art/a/b.png", "/x.png" becomes "$BASE/x.png",
     * and a full http(s) URL is returned unchanged.
     */
    private fun absUrl(u: String): String = when {
        u.startsWith("http://") || u.startsWith("https://") -> u
        u.startsWith("/") -> BASE + u
        else -> "$BASE$DIR/$u"
    }

    // ---------- 静态目录 ----------

    /** 后台线程拉 catalog.json；maxAgeMs（默认 10 分钟）内用文件缓存，网络失败退回旧缓存，仍失败则抛异常。 */
    fun fetchCatalog(ctx: Context, maxAgeMs: Long = 10 * 60_000L): List<ArtItem> {
        // This file serves both the freshness check and the fallback after a network failure.
        val cacheFile = File(ctx.cacheDir, "art_catalog.json")
        // 文件缓存未过期时直接用
        if (cacheFile.isFile && System.currentTimeMillis() - cacheFile.lastModified() < maxAgeMs) {
            // A parse failure here is swallowed and control falls through to the network. A
            // successful parse returns from fetchCatalog directly out of the inline lambda.
            runCatching {
                return parseCatalog(cacheFile.readText())
            }
        }
        return try {
            val reply = Net.dial.call(
                "GET", catalogUrl(), mapOf("Accept" to "application/json"), null,
            )
            // error throws, so a non-200 reply also reaches the catch block and its stale-cache
            // fallback.
            if (reply.code != 200) error("图库清单 HTTP ${reply.code}")
            // A failed write is ignored, so the fresh reply is still parsed and returned.
            runCatching { cacheFile.writeText(reply.text) }
            parseCatalog(reply.text)
        } catch (e: Exception) {
            // 网络失败时退回旧缓存
            if (cacheFile.isFile) {
                // The old file is used whatever its age. If it also fails to parse, the original
                // network exception is rethrown.
                runCatching {
                    return parseCatalog(cacheFile.readText())
                }
            }
            throw e
        }
    }

    /**
     * Throws on malformed JSON. A missing "items" array gives an empty list. Entries that are not
     * objects, or that lack id or file, are skipped. A missing thumb falls back to the full file.
     */
    fun parseCatalog(json: String): List<ArtItem> {
        val root = JSONObject(json)
        val arr = root.optJSONArray("items") ?: return emptyList()
        val out = ArrayList<ArtItem>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // continue inside the inline ifBlank lambda skips only this entry.
            val id = o.optString("id").ifBlank { continue }
            val file = o.optString("file").ifBlank { continue }
            val thumb = o.optString("thumb").ifBlank { file }
            val tagsArr = o.optJSONArray("tags")
            val tags = buildList {
                if (tagsArr != null) for (k in 0 until tagsArr.length()) add(tagsArr.optString(k))
            }
            out += ArtItem(
                id = id,
                title = o.optString("title").ifBlank { id },
                tags = tags,
                url = absUrl(file),
                thumbUrl = absUrl(thumb),
                author = o.optString("author").ifBlank { "校园助手" },
                license = o.optString("license").ifBlank { "原创生成" },
                kind = o.optString("kind").ifBlank { "illustration" },
                orient = o.optString("orient").ifBlank { "landscape" },
            )
        }
        return out
    }

    // ---------- 服务器实时搜索（分页） ----------

    /**
     * 服务器实时搜索，按页返回。
     */
    fun searchLive(
        q: String,
        page: Int,
        orient: String,
        limit: Int = 100,
        animOnly: Boolean = false,
        sort: String = "time",
    ): LivePage {
        // Only q is form-encoded, so for example spaces become '+'.
        val qEnc = URLEncoder.encode(q, "UTF-8")
        val animQ = if (animOnly) "&anim=1" else ""
        val url = "$BASE/api/art/search?q=$qEnc&page=$page&orient=$orient" +
            "&limit=$limit$animQ&sort=$sort"
        val reply = Net.dial.call(
            "GET", url, mapOf("Accept" to "application/json"), null,
        )
        if (reply.code != 200) error("搜索 HTTP ${reply.code}")
        val root = JSONObject(reply.text)
        // With no items array, the page is empty and hasMore is false.
        val arr = root.optJSONArray("items") ?: return LivePage(emptyList(), false)
        val out = ArrayList<ArtItem>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id").ifBlank { continue }
            val tags = buildList {
                val t = o.optJSONArray("tags")
                if (t != null) for (k in 0 until t.length()) add(t.optString(k))
            }
            // Server paths are appended to "$BASE/api/art": "/img/1.jpg" becomes
            // "$BASE/api/art/img/1.jpg".
            val full = "$BASE/api/art" + o.optString("full")
            val thumb = "$BASE/api/art" + o.optString("thumb")
            out += ArtItem(
                id = id,
                title = o.optString("title").ifBlank { "插画" },
                tags = tags,
                url = full,
                thumbUrl = thumb,
                author = o.optString("author").ifBlank { "未知画师" },
                license = o.optString("license").ifBlank { "同人作品" },
                kind = if (o.optBoolean("animated", false)) "animated" else "illustration",
                orient = o.optString("orient").ifBlank { orient },
                isAnimated = o.optBoolean("animated", false),
            )
        }
        // When has_more is absent, hasMore is true only if this page had items. A blank hint
        // becomes null.
        return LivePage(
            items = out,
            hasMore = root.optBoolean("has_more", out.isNotEmpty()),
            hint = root.optString("hint").ifBlank { null },
        )
    }

    // ---------- 下载 ----------

    /** 解码缩略图；结果放入内存 LRU 缓存。 */
    fun thumb(item: ArtItem): Bitmap? {
        // On a hit, no network call is made. A failed download or decode caches nothing, so the
        // next call tries again.
        thumbs.get(item.id)?.let { return it }
        val bytes = downloadBytes(item.thumbUrl) ?: return null
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        thumbs.put(item.id, bmp)
        return bmp
    }

    /** 返回下载的原始文件字节（不经 JPEG 重编）。 */
    fun bytes(item: ArtItem): ByteArray? = downloadBytes(item.url)

    /**
     * 下载插画原文件，同时回报进度。
     * total 可能 ≤0（无 Content-Length）。
     */
    fun bytes(item: ArtItem, onProgress: (read: Long, total: Long) -> Unit): ByteArray? {
        // 先 HEAD 拿 Content-Length（失败不影响）
        var total = runCatching { contentLength(item.url) }.getOrDefault(0L)
        // Reports a start at 0 bytes before any data arrives. total is 0 if the HEAD request
        // failed.
        onProgress(0L, total)
        val out = ByteArrayOutputStream()
        // Only a positive return from stream counts as success. An exception or a non-positive
        // result switches to the fallback.
        val ok = runCatching {
            Net.dial.stream(item.url) { buf, n, read ->
                out.write(buf, 0, n)
                onProgress(read, total)
            } > 0
        }.getOrDefault(false)
        if (ok) return out.toByteArray()
        // dial 失败时丢弃半截数据，再直接用 HttpURLConnection 下载
        out.reset()
        return runCatching {
            val conn = (URL(item.url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 60000
                setRequestProperty("Accept", "*/*")
            }
            try {
                if (conn.responseCode !in 200..299) return@runCatching null
                // A positive Content-Length on this GET replaces the HEAD value; otherwise the
                // earlier total stays.
                conn.contentLengthLong.takeIf { it > 0L }?.let { total = it }
                val buf = ByteArray(65536)
                var done = 0L
                conn.inputStream.use { input ->
                    while (true) {
                        val n = input.read(buf)
                        // read returns -1 at end of stream, which ends the loop.
                        if (n <= 0) break
                        out.write(buf, 0, n)
                        done += n
                        onProgress(done, total)
                    }
                }
                out.toByteArray()
            } finally {
                conn.disconnect()
            }
        }.getOrNull()
    }

    private fun contentLength(url: String): Long {
        val r = Net.dial.call("HEAD", url, mapOf("Accept" to "*/*"), null)
        // Both 2xx and 3xx replies are read. The header name is matched case-insensitively, and a
        // missing or non-numeric value gives 0.
        if (r.code !in 200..399) return 0L
        return r.headers.entries.firstOrNull { it.key.equals("content-length", true) }
            ?.value?.trim()?.toLongOrNull() ?: 0L
    }

    /** 下载并解码插画原图。 */
    fun full(item: ArtItem): Bitmap? {
        val bytes = downloadBytes(item.url) ?: return null
        // Returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /** 优先 dial；失败再直接用 HttpURLConnection。 */
    private fun downloadBytes(url: String): ByteArray? {
        val out = ByteArrayOutputStream()
        val viaDial = runCatching {
            // The running byte count is ignored because this path reports no progress.
            Net.dial.stream(url) { buf, n, _ -> out.write(buf, 0, n) } > 0
        }.getOrDefault(false)
        if (viaDial) return out.toByteArray()
        return runCatching {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 60000
                setRequestProperty("Accept", "image/*")
            }
            try {
                if (conn.responseCode !in 200..299) return@runCatching null
                // Reads the whole body into memory at once.
                conn.inputStream.use { input -> input.readBytes() }
            } finally {
                conn.disconnect()
            }
        }.getOrNull()
    }

    /**
     * After eviction, each thumb call downloads and decodes again.
     */
    fun clearThumbs() { thumbs.evictAll() }
}
