/*
 * Draws the bitmaps used by desktop widgets: a gradient card background, rounded clipping, a fade,
 * colour overlays and a gradient scrim. background, veil and rounded share one LruCache of up to
 * 12 entries. Each entry counts as one, since the size is not measured. Cached bitmaps are
 * returned as the same instance to every caller. clear empties the cache.
 */
package top.bravebex.campus.widget

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.util.LruCache

/**
 * 桌面组件的图形层：生成 Bitmap 供组件显示，部分结果放进一个小的 LruCache。
 */
object WidgetArt {
    private val cache = LruCache<String, Bitmap>(12)

    /**
     * 背景：主题底色与强调色的渐变 + 一团光晕 + 细描边，按参数缓存。
     */
    fun background(w: Int, h: Int, base: Int, accent: Int, light: Boolean, radiusPx: Float): Bitmap {
        // The key uses the raw w and h before they are clamped, and the radius cut to Int, so
        // radii 12.3 and 12.9 share one entry.
        val key = "$w|$h|$base|$accent|$light|${radiusPx.toInt()}"
        cache.get(key)?.let { return it }
        val w = w.coerceAtLeast(1)
        val h = h.coerceAtLeast(1)

        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)

        // 底色：左上偏向强调色、右下偏向黑色，浅色主题下两者都很轻
        val top = blend(base, accent, if (light) 0.05f else 0.16f)
        // In dark mode the bottom is pulled 35% toward black. In light mode it is pulled only 3%.
        val bottom = blend(base, Color.BLACK, if (light) 0.03f else 0.35f)
        val baseP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(0f, 0f, w * 0.35f, h.toFloat(), top, bottom, Shader.TileMode.CLAMP)
        }
        val rect = RectF(0f, 0f, w.toFloat(), h.toFloat())
        c.drawRoundRect(rect, radiusPx, radiusPx, baseP)

        // 光晕：左上角外的一团强调色柔光
        val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The centre sits above the top edge at (0.12w, −0.15h), so only the lower part of the
            // glow reaches the card.
            shader = RadialGradient(
                w * 0.12f, -h * 0.15f, w * 0.85f,
                intArrayOf(withAlpha(accent, if (light) 0.28f else 0.42f), Color.TRANSPARENT),
                floatArrayOf(0f, 1f), Shader.TileMode.CLAMP,
            )
        }
        c.drawRoundRect(rect, radiusPx, radiusPx, glow)

        // 极细的描边：圆角板子边缘不至于和桌面糊成一片
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            // h=500 gives 2.0px. For short cards the width stays at 1.5px.
            strokeWidth = maxOf(1.5f, h * 0.004f)
            color = if (light) 0x14000000 else 0x24FFFFFF
        }
        // The rect is inset by half the stroke width so the whole stroke stays inside the bitmap
        // and is not cut at the edges.
        c.drawRoundRect(RectF(stroke.strokeWidth / 2, stroke.strokeWidth / 2, w - stroke.strokeWidth / 2, h - stroke.strokeWidth / 2), radiusPx, radiusPx, stroke)

        cache.put(key, bmp)
        return bmp
    }

    /** 圆角半径跟着板子高度走，限制在 12dp 到 24dp 之间 */
    fun radiusFor(h: Int, density: Float): Float =
        (h * 0.12f).coerceIn(12f * density, 24f * density)

    /**
     * 给图加圆角裁切，并盖上一层从顶到底的颜色渐变遮罩。
     */
    fun roundedWithScrim(src: Bitmap, radiusPx: Float, topAlpha: Int, bottomAlpha: Int): Bitmap {
        // This result is not cached. A new bitmap is made on every call.
        val w = src.width
        val h = src.height
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        val path = Path().apply { addRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), radiusPx, radiusPx, Path.Direction.CW) }
        c.save()
        c.clipPath(path)
        c.drawBitmap(src, 0f, 0f, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        val grad = Paint().apply {
            // topAlpha and bottomAlpha are used as the full ARGB colours at the two ends of a
            // vertical gradient. The clip is still active, so the scrim stays inside the rounded
            // rect.
            shader = LinearGradient(0f, 0f, 0f, h.toFloat(), intArrayOf(topAlpha, bottomAlpha), null, Shader.TileMode.CLAMP)
        }
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), grad)
        c.restore()
        return out
    }

    /**
     * 按 [a] 把整张位图的不透明度统一压低；[a] 接近 1 时原样返回。
     */
    fun fade(src: Bitmap, a: Float): Bitmap {
        // Returns the same instance, not a copy, so callers must not recycle it as if it were
        // separate from src.
        if (a >= 0.999f) return src
        val out = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            // a=0.5 gives alpha 127. Values outside 0..1 are clamped first.
            alpha = (a.coerceIn(0f, 1f) * 255).toInt()
        }
        c.drawBitmap(src, 0f, 0f, p)
        return out
    }

    /**
     * 在图上盖一层颜色遮罩（整张铺上去、被圆角裁切）；遮罩全透明时原样返回。
     */
    fun veil(src: Bitmap, argb: Int, radiusPx: Float): Bitmap {
        if (Color.alpha(argb) == 0) return src
        // The key depends on which object src is, not on its pixels. Parts are joined with no
        // separator between them.
        val key = "v${System.identityHashCode(src)}$argb${radiusPx.toInt()}"
        cache.get(key)?.let { return it }
        val out = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        // The source is drawn without the clip, so its corners stay as they were. Only the overlay
        // is rounded.
        c.drawBitmap(src, 0f, 0f, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        val path = Path().apply { addRoundRect(RectF(0f, 0f, src.width.toFloat(), src.height.toFloat()), radiusPx, radiusPx, Path.Direction.CW) }
        c.save(); c.clipPath(path)
        c.drawRect(0f, 0f, src.width.toFloat(), src.height.toFloat(), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = argb })
        c.restore()
        cache.put(key, out)
        return out
    }

    fun rounded(src: Bitmap, radiusPx: Float): Bitmap {
        if (radiusPx <= 0f) return src
        val key = "r${System.identityHashCode(src)}${radiusPx.toInt()}"
        cache.get(key)?.let { return it }
        val out = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            // Filling a round rect with a shader of the image keeps the pixels inside the rect.
            // The corners stay transparent.
            shader = BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        c.drawRoundRect(RectF(0f, 0f, src.width.toFloat(), src.height.toFloat()), radiusPx, radiusPx, p)
        cache.put(key, out)
        return out
    }

    private fun withAlpha(color: Int, alpha: Float): Int {
        val a = (alpha.coerceIn(0f, 1f) * 255f).toInt()
        // Only the top byte is replaced, for example alpha 0.42 gives 107.
        return (color and 0x00FFFFFF) or (a shl 24)
    }

    private fun blend(from: Int, to: Int, t: Float, alphaKeep: Float = 1f): Int {
        fun ch(shift: Int): Int {
            val a = (from shr shift) and 0xFF
            val b = (to shr shift) and 0xFF
            // Each channel moves linearly toward `to`: from 32 to 255 at t=0.16 gives
            // 32+223*0.16=67.68, which truncates to 67.
            return (a + (b - a) * t).toInt().coerceIn(0, 255)
        }
        // The alpha comes from `from` alone, scaled by alphaKeep, so the default keeps the base
        // colour's alpha.
        val aAlpha = (((from ushr 24) and 0xFF) * alphaKeep / 1f).toInt().coerceIn(0, 255)
        return (aAlpha shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
    }

    fun clear() { cache.evictAll() }
}
