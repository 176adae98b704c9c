/*
 * Brightens a dark bitmap: mean samples a 16×16 downscale for average luma, and lift scales the
 * RGB of every non-transparent pixel when that mean is under floor.
 */
package top.bravebex.campus.widget

import android.graphics.Bitmap

/**
 * 自定义底图提亮：算平均亮度，太暗就把 RGB 按比例提（系数封顶 ×3）。
 */
object ImgLift {
    /** 缩到 16×16 求平均 luma（0..255）；失败返回 0。 */
    fun mean(bmp: Bitmap): Int = runCatching {
        val s = 16
        val small = Bitmap.createScaledBitmap(bmp, s, s, true)
        var sum = 0L
        for (y in 0 until s) for (x in 0 until s) {
            val c = small.getPixel(x, y)
            // Luma weights are in thousandths, so pure white gives 255.
            sum += (((c shr 16) and 0xFF) * 299 + ((c shr 8) and 0xFF) * 587 + (c and 0xFF) * 114) / 1000
        }
        (sum / (s * s)).toInt()
    }.getOrDefault(0)

    /** 暗于 floor 即按比例抬到 target（系数封顶 ×3）；不需要时原样返回。
     *  跳过完全透明像素。 */
    fun lift(bmp: Bitmap, floor: Int = 50, target: Int = 95): Bitmap = runCatching {
        val m = mean(bmp)
        // A mean of 0 also covers a failed mean, so such bitmaps come back unchanged.
        if (m >= floor || m <= 0) return bmp
        // For example, a mean of 40 with target 95 gives f = 2.375, so a red of 100 becomes 237; a
        // mean of 20 would give 4.75, capped at 3.
        val f = (target.toFloat() / m).coerceIn(1f, 3f)
        val w = bmp.width; val h = bmp.height
        val px = IntArray(w * h)
        bmp.getPixels(px, 0, w, 0, 0, w, h)
        for (i in px.indices) {
            val c = px[i]
            val a = c ushr 24
            if (a == 0) continue
            val r = (((c shr 16) and 0xFF) * f).toInt().coerceAtMost(255)
            val g = (((c shr 8) and 0xFF) * f).toInt().coerceAtMost(255)
            val b = ((c and 0xFF) * f).toInt().coerceAtMost(255)
            px[i] = (a shl 24) or (r shl 16) or (g shl 8) or b
        }
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(px, 0, w, 0, 0, w, h) }
    }.getOrDefault(bmp)
}
