/*
 * Keeps a fixed list of themed wallpapers and downloads the image for each one on demand, storing
 * it as a PNG under the app cache. Spec strings with the PREFIX are turned into an Item by parse.
 * ensure checks ready, which checks the file from file(). If the image is missing, ensure hands
 * the download to a small daemon thread pool. The pending set guards the download so that one id
 * is fetched only once at a time. Whether the download works or fails, onReady is posted back to
 * the main thread.
 */
package top.bravebex.campus.widget

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 预设主题壁纸：按主题在线搜一张风景图，缩放后存成本地 PNG 缓存，供动态背景使用；
 * 每个主题附带一种图片特效。
 */
object WallDyn {
    const val PREFIX = "dynwall:"

    data class Item(val id: String, val label: String, val hint: String, val query: String, val effect: WidgetFrames.ImgEffect)

    val items: List<Item> = listOf(
        Item("sky", "晴空", "蓝天白云", "scenery sky clouds", WidgetFrames.ImgEffect.BOKEH),
        Item("sakura", "樱花", "飘落的樱瓣", "sakura scenery", WidgetFrames.ImgEffect.PETALS),
        Item("sea", "海边", "浪与阳光", "ocean beach scenery", WidgetFrames.ImgEffect.BOKEH),
        Item("flower", "花海", "满屏的花", "flower field scenery", WidgetFrames.ImgEffect.DRIFT),
        Item("forest", "森林", "林间光斑", "forest sunlight scenery", WidgetFrames.ImgEffect.FIREFLIES),
        Item("snow", "雪景", "细雪飘落", "winter snow scenery", WidgetFrames.ImgEffect.SNOW),
    )

    fun specOf(id: String) = PREFIX + id
    /**
     * A spec without the prefix, or with an id not in items, gives null; "dynwall:sky" gives the
     * sky Item.
     */
    fun parse(spec: String): Item? {
        if (!spec.startsWith(PREFIX)) return null
        val key = spec.removePrefix(PREFIX)
        return items.firstOrNull { it.id == key }
    }

    fun file(ctx: Context, id: String): File {
        // Creates the cache subdirectory as a side effect, so callers can write to the returned
        // file right away.
        val dir = File(ctx.cacheDir, "wall").apply { if (!isDirectory) mkdirs() }
        return File(dir, "$id.png")
    }

    fun ready(ctx: Context, id: String): Boolean {
        val f = file(ctx, id)
        // A file of 1024 bytes or less counts as not ready, so ensure fetches it again.
        return f.isFile && f.length() > 1024
    }

    /**
     * add returns false when the id is already present, so a second ensure for the same id returns
     * early. Its onReady is never called.
     */
    private val pending = Collections.synchronizedSet(LinkedHashSet<String>())
    /**
     * Two threads, daemon so they don't keep the process alive.
     */
    private val io: ExecutorService = Executors.newFixedThreadPool(2) { r -> Thread(r, "walldyn").apply { isDaemon = true } }

    /** 按需下好这张主题壁纸并调用 [onReady]——已在本地就直接回调；并发重复触发只会有一个真的在下，下载失败也会回调。 */
    fun ensure(ctx: Context, id: String, onReady: () -> Unit) {
        val app = ctx.applicationContext
        // When the file is already cached, the callback runs at once on the caller's thread, not
        // posted.
        if (ready(app, id)) { onReady(); return }
        if (!pending.add(id)) return
        io.execute {
            // Any failure in search, download or write is swallowed here, so the cleanup and
            // callback below still run.
            runCatching {
                val item = items.firstOrNull { it.id == id } ?: error("没有这个主题")
                val result = ArtRepo.searchLive(item.query, 1, "wide", 24, false, "hot")
                val pick = result.items.firstOrNull { it.orient == "wide" } ?: result.items.firstOrNull() ?: error("没搜到合适的图")
                val full = ArtRepo.full(pick) ?: error("图下载失败")
                // 整屏壁纸不需要原图那么大的分辨率——宽度超过 1600 时等比缩到 1600 省内存
                val scaled = if (full.width > 1600) {
                    // The height is scaled by the same ratio, using Long math so the product can't
                    // overflow Int: 4000×3000 gives 3000*1600/4000 = 1200.
                    val h = (full.height.toLong() * 1600 / full.width).toInt().coerceAtLeast(1)
                    Bitmap.createScaledBitmap(full, 1600, h, true)
                } else full
                file(app, id).outputStream().use { scaled.compress(Bitmap.CompressFormat.PNG, 100, it) }
                if (scaled !== full) full.recycle()
            }
            // The id must leave pending before the callback, so that a later ensure can retry
            // after a failure.
            pending.remove(id)
            Handler(Looper.getMainLooper()).post { runCatching { onReady() } }
        }
    }
}
