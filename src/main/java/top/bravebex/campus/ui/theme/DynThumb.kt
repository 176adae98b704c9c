/*
 * Renders one frame of an animation kind into a bitmap and keeps up to 32 results in an LRU cache.
 */
package top.bravebex.campus.ui.theme

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.LruCache
import top.bravebex.campus.widget.DynPainter

/** 动态预览小图：离屏渲染 DynPainter 某组合的一帧 Bitmap，LruCache 缓存。 */
object DynThumb {
    private val cache = LruCache<String, Bitmap>(32)

    /** 渲染 [kind]×[argb] 的一帧；宽取 [w] 限定在 80..720，高为宽的一半且至少 40，按宽缓存。 */
    fun bitmap(kind: DynPainter.Kind, argb: Int, w: Int): Bitmap {
        val width = w.coerceIn(80, 720)
        // E.g. w=1000 clamps to 720, giving a 720x360 bitmap.
        val height = (width / 2).coerceAtLeast(40)
        // The key uses the clamped width, so requests for 800 and 720 share one entry.
        val key = "${kind.id}|$argb|$width"
        cache[key]?.let { return it }

        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // 固定取一个非零时刻；渲染失败就留透明，不抛出
        runCatching { DynPainter.frame(canvas, kind, 3.7f, width.toFloat(), height.toFloat(), argb) }
        // Failed renders are cached too, so the blank bitmap is reused and not retried.
        cache.put(key, bmp)
        return bmp
    }
}
