/*
 * Draws animated wallpaper frames onto a Canvas for fifteen styles, with time t as the only input
 * that moves anything between frames. frame paints a cached vertical gradient background through
 * bg, then the style's glows, particles or strokes, then a shared darkening band across the top.
 * particles draws a lighter particle-only overlay for five of the styles and nothing for the rest.
 * Both entry points reseed a per-thread Random with a fixed seed per style, so the particle layout
 * stays the same every frame and only t moves it. The gradient bitmaps, the glow sprite and the
 * tint filters are process-wide caches guarded by locks, while Paint, RectF and Random are
 * per-thread.
 */
package top.bravebex.campus.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import java.util.Random
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * 动态壁纸绘制：按类型在 Canvas 上逐帧绘制底色渐变、光晕与粒子；底色渐变与光晕精灵以位图缓存复用。
 */
object DynPainter {

    /**
     * id is the lookup key used by of and is also the first part of the background cache key;
     * label and tags are not read anywhere in this object.
     */
    enum class Kind(val id: String, val label: String, val tags: String) {
        AURORA("aurora", "极光", "极光 彩带 流动 夜空 梦幻"),
        STARS("stars", "星轨", "星星 银河 闪烁 夜空 璀璨"),
        BREATHE("breathe", "呼吸", "光晕 呼吸 柔和 单色"),
        PETALS("petals", "落樱", "樱花 花瓣 飘落 春天 浪漫"),
        SNOW("snow", "飘雪", "雪 冬天 白点 飘落 寒冷"),
        RAIN("rain", "细雨", "雨 线条 雨天 忧郁 阴天"),
        FIREFLIES("fireflies", "萤火", "萤火虫 光点 夏夜 呼吸"),
        WAVES("waves", "潮汐", "波浪 海 线条 水平 潮汐"),
        BOKEH("bokeh", "光斑", "散景 光斑 虚化 暖 夜景"),
        NEBULA("nebula", "星云", "星云 宇宙 云雾 浩瀚"),
        BUBBLES("bubbles", "气泡", "气泡 上升 水 清透 蓝"),
        MATRIX("matrix", "流码", "代码 数字雨 黑客 赛博 流动"),
        SILK("silk", "绫罗", "丝带 流动 柔和 渐变 极简"),
        DUSK("dusk", "暮色", "天幕 渐变 呼吸 黄昏 安静"),
        RIPPLES("ripples", "涟漪", "水波 圆环 扩散 平静 湖面");

        /**
         * Linear search over all entries; an unknown id returns null rather than throwing, so
         * callers must handle the missing case.
         */
        companion object { fun of(id: String) = entries.firstOrNull { it.id == id } }
    }

    /**
     * Paint, RectF and Random are reused on every draw call, and ThreadLocal gives each drawing
     * thread its own instance, so concurrent frames do not overwrite one another's paint state.
     */
    private val PAINT = ThreadLocal.withInitial { Paint(Paint.ANTI_ALIAS_FLAG) }
    private val RECT = ThreadLocal.withInitial { RectF() }
    /**
     * The seed given here is replaced on every use, because rnd calls setSeed before any draw.
     */
    private val RND = ThreadLocal.withInitial { Random(0L) }
    /**
     * Built once, on first use, by glowSprite, and after that returned as is for every glow call.
     */
    private var glowBmp: Bitmap? = null
    /**
     * One SRC_IN filter per distinct colour; entries are never removed, and every access holds the
     * map's lock.
     */
    private val tintCache = HashMap<Int, PorterDuffColorFilter>(8)
    /** 底色渐变位图缓存(键为 类型|尺寸|底色|色标)，按访问顺序淘汰，最多保留 3 张 */
    private val baseCache = object : LinkedHashMap<String, Bitmap>(4, 0.75f, true) {
        // With access order turned on, each get moves a key to the end, so once a fourth bitmap is
        // added the least recently used one is dropped.
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, Bitmap>?) = size > 3
    }
    /** 深色模式的基础底色 */
    private const val DEEP = 0xFF07060C.toInt()

    /** 画一帧到 Canvas 上(填充整个 w×h). dark=false → 浅色底 */
    fun frame(c: Canvas, kind: Kind, t: Float, w: Float, h: Float, accent: Int, dark: Boolean = true) {
        // Zero or negative sizes draw nothing at all, not even the top shade.
        if (w <= 0f || h <= 0f) return
        // In dark mode 18% of the accent is blended into the deep base; light mode uses a fixed
        // cream instead, but the gradient stops below still mix toward dark colours.
        val base = if (dark) mix(DEEP, accent, 0.18f) else 0xFFF4F1EC.toInt()
        // Resetting the shared Paint clears any style, shader or filter left over from an earlier
        // call on this thread.
        val p = PAINT.get(); val r = RECT.get(); p.reset(); p.isAntiAlias = true
        when (kind) {
            Kind.AURORA -> {
                // Three ribbons, one per Triple of colour, period and phase offset; the index i
                // shifts each ribbon lower, with base heights of 0.30h, 0.46h and 0.62h.
                bg(kind, w, h, base, r, c, p, 0f to base, 0.5f to mix(base, 0xFF0C0A18.toInt(), 0.33f), 1f to base)
                listOf(Triple(accent, 21f, 0f), Triple(mix(accent, 0xFF39D3C0.toInt(), 0.55f), 27f, 2.1f), Triple(mix(accent, 0xFFFF7BC0.toInt(), 0.5f), 34f, 4.2f))
                    .forEachIndexed { i, (col, per, ph) ->
                        val a = (t / per * 2f * PI.toFloat()) + ph
                        val cx = w * (0.5f + 0.34f * sin(a)); val cy = h * (0.3f + 0.16f * i + 0.12f * cos(a * 1.3f))
                        glow(p, r, c, cx, cy, w * (0.55f + 0.1f * sin(a * 0.7f)), col, 0.34f)
                    }
            }
            Kind.STARS -> {
                bg(kind, w, h, base, r, c, p, 0f to mix(base, 0xFF0A0A1A.toInt(), 0.44f), 1f to base)
                // Each star takes five random draws in a fixed order (x, y, twinkle phase, alpha,
                // radius); reordering them would move every star.
                val rnd = rnd(20261018); repeat(140) {
                    val x = rnd.nextFloat() * w; val y = rnd.nextFloat() * h * 0.92f
                    // The raw value lies between 0.1 and 1.0, so the clamp only guards against
                    // rounding.
                    val tw = (0.55f + 0.45f * sin(t * 1.6f + rnd.nextFloat() * 6.28f)).coerceIn(0f, 1f)
                    p.color = alpha(Color.WHITE, (0.35f + rnd.nextFloat() * 0.5f) * tw * if (dark) 1f else 0.5f)
                    c.drawCircle(x, y, 0.7f + rnd.nextFloat() * 1.5f, p)
                }
                // The diagonal accent band sweeps from 0.25w to 0.75w and back over 40 time units.
                val band = w * (0.5f + 0.25f * sin(t / 40f * 2f * PI.toFloat()))
                p.alpha = 255; p.shader = LinearGradient(band - w * 0.6f, h * 0.75f, band + w * 0.6f, h * 0.15f, intArrayOf(0x00000000, alpha(accent, 0.18f), 0x00000000), null, Shader.TileMode.CLAMP)
                c.drawRect(0f, 0f, w, h, p); p.shader = null
            }
            Kind.BREATHE -> {
                bg(kind, w, h, base, r, c, p, 0f to base, 1f to mix(base, 0xFF0B0913.toInt(), 0.44f))
                // b swings from 0 to 1 and back every 9 time units; the lower glow takes 0.05 × b
                // from its alpha as the upper glow gets brighter.
                val b = sin(t / 9f * 2f * PI.toFloat()) * 0.5f + 0.5f
                glow(p, r, c, w * 0.5f, h * 0.34f, w * (0.55f + 0.18f * b), accent, 0.22f + 0.16f * b)
                glow(p, r, c, w * 0.5f, h, w * 0.8f, accent, 0.10f - 0.05f * b)
            }
            Kind.PETALS -> {
                bg(kind, w, h, base, r, c, p, 0f to mix(base, 0xFF120B14.toInt(), 0.39f), 1f to base)
                // Each petal takes seven draws; its vertical position cycles through 0 to 1.15 of
                // the height, so petals leave the bottom before wrapping back to the top.
                val rnd = rnd(8); repeat(80) {
                    val x0 = rnd.nextFloat() * w; val sp = 0.1f + rnd.nextFloat() * 0.22f
                    val amp = 18f + rnd.nextFloat() * 40f; val ph = rnd.nextFloat() * 6.28f
                    val sz = 4f + rnd.nextFloat() * 6f; val baseY = rnd.nextFloat()
                    // Example: baseY 0.9, sp 0.2, t 2 gives (0.9 + 0.4) % 1.15 = 0.15, so y =
                    // 0.15h − 0.08h = 0.07h, just below the top edge.
                    val y = ((baseY + sp * t) % 1.15f) * h - h * 0.08f
                    val x = x0 + amp * sin(t * 0.9f + ph)
                    p.color = alpha(0xFFFFB7D5.toInt(), 0.42f + rnd.nextFloat() * 0.45f)
                    r.set(x, y, x + sz * 1.6f, y + sz); c.drawOval(r, p)
                }
            }
            Kind.SNOW -> {
                bg(kind, w, h, base, r, c, p, 0f to mix(base, 0xFF0B1220.toInt(), 0.44f), 1f to base)
                val rnd = rnd(31); repeat(90) {
                    val x0 = rnd.nextFloat() * w; val sp = 0.06f + rnd.nextFloat() * 0.14f
                    val ph = rnd.nextFloat() * 6.28f
                    val sz = 1.8f + rnd.nextFloat() * 3.2f; val baseY = rnd.nextFloat()
                    // The position cycles over 1.1, minus 0.05h, so flakes run from 0.05h above
                    // the top to 0.05h past the bottom.
                    val y = ((baseY + sp * t) % 1.1f) * h - h * 0.05f
                    val drift = 10f + rnd.nextFloat() * 20f
                    val x = x0 + drift * sin(t * 0.5f + ph)
                    p.color = alpha(Color.WHITE, 0.35f + rnd.nextFloat() * 0.5f)
                    c.drawCircle(x, y, sz, p)
                }
            }
            Kind.RAIN -> {
                bg(kind, w, h, base, r, c, p, 0f to mix(base, 0xFF0A0F14.toInt(), 0.39f), 1f to base)
                p.strokeWidth = maxOf(1f, w * 0.0016f)
                val rnd = rnd(77); repeat(110) {
                    // Start points are spread from −0.1w to 1.1w because each streak leans left by
                    // a quarter of its length, which keeps the edges covered.
                    val x0 = rnd.nextFloat() * (w * 1.2f) - w * 0.1f; val sp = 0.9f + rnd.nextFloat() * 0.9f
                    val len = (0.03f + rnd.nextFloat() * 0.05f) * h; val baseY = rnd.nextFloat() * 2f
                    // baseY spans 0 to 2 before the modulo, so the starting heights still fill the
                    // 0 to 1.2 cycle.
                    val y = ((baseY + sp * t) % 1.2f) * h - h * 0.1f
                    p.color = alpha(0xFFBFD8E8.toInt(), 0.10f + rnd.nextFloat() * 0.16f)
                    c.drawLine(x0, y, x0 - len * 0.25f, y + len, p)
                }
            }
            Kind.FIREFLIES -> {
                bg(kind, w, h, base, r, c, p, 0f to mix(base, 0xFF0A120C.toInt(), 0.41f), 1f to base)
                val rnd = rnd(2026); repeat(40) {
                    val cx = rnd.nextFloat() * w; val cy = rnd.nextFloat() * h
                    val rx = 20f + rnd.nextFloat() * 60f; val ry = 15f + rnd.nextFloat() * 45f
                    val ph = rnd.nextFloat() * 6.28f
                    val x = cx + rx * sin(t * 0.35f + ph); val y = cy + ry * cos(t * 0.27f + ph * 1.7f)
                    // Brightness lies between 0.35 and 1; it scales both the halo radius and the
                    // core dot alpha.
                    val b = (0.35f + 0.65f * (0.5f + 0.5f * sin(t * 1.1f + ph))).coerceIn(0f, 1f)
                    glow(p, r, c, x, y, 26f + 22f * b, 0xFFB7FF8A.toInt(), 0.30f * b)
                    p.color = alpha(0xFFE8FFC8.toInt(), b); c.drawCircle(x, y, 1.8f, p)
                }
            }
            Kind.WAVES -> {
                bg(kind, w, h, base, r, c, p, 0f to mix(base, 0xFF07121C.toInt(), 0.44f), 1f to base)
                p.style = Paint.Style.STROKE
                // glow is not called in this branch, so the STROKE style set above stays in place
                // until it is set back to FILL after the loop.
                repeat(6) { i ->
                    val yb = h * (0.30f + 0.11f * i); val amp = h * (0.02f + 0.006f * i); val f = 7f + 2.5f * i
                    p.strokeWidth = maxOf(1.2f, h * 0.004f); p.color = alpha(mix(accent, 0xFF7FD4FF.toInt(), 0.4f), 0.30f - 0.03f * i)
                    val path = Path(); var first = true; var x = 0f
                    // At least 4 px between vertices; for w = 1080 the step is 9, so about 121
                    // points per wave.
                    val step = maxOf(4f, w / 120f)
                    // Wave i moves with period f / 1.6 time units (7/1.6 ≈ 4.4 for i = 0), and
                    // adding i shifts its phase so the six lines never line up.
                    while (x <= w) { val y = yb + amp * sin(x / w * 3.2f + 1.6f / f * t * 2f * PI.toFloat() + i); if (first) { path.moveTo(x, y); first = false } else path.lineTo(x, y); x += step }
                    c.drawPath(path, p)
                }
                p.style = Paint.Style.FILL
            }
            Kind.BOKEH -> {
                bg(kind, w, h, base, r, c, p, 0f to mix(base, 0xFF140F0A.toInt(), 0.41f), 1f to base)
                val rnd = rnd(404); repeat(26) {
                    val cx = rnd.nextFloat() * w; val cy = rnd.nextFloat() * h; val rad = w * (0.04f + rnd.nextFloat() * 0.12f)
                    val a = 0.08f + 0.10f * (0.5f + 0.5f * sin(t * 0.6f + rnd.nextFloat() * 6.28f))
                    // Roughly half of the spots take the accent and the rest the fixed warm
                    // colour, and the split stays the same every frame because of the fixed seed.
                    val col = if (rnd.nextBoolean()) accent else 0xFFFFC46B.toInt()
                    glow(p, r, c, cx, cy, rad, col, a)
                }
            }
            Kind.NEBULA -> {
                bg(kind, w, h, base, r, c, p, 0f to mix(base, 0xFF0B0716.toInt(), 0.5f), 1f to base)
                val rnd = rnd(99); repeat(18) {
                    val ph = rnd.nextFloat() * 6.28f
                    val cx = w * (0.2f + 0.6f * rnd.nextFloat()) + w * 0.08f * sin(t * 0.12f + ph)
                    val cy = h * (0f + rnd.nextFloat()) + h * 0.05f * cos(t * 0.10f + ph)
                    val rad = w * (0.18f + 0.35f * rnd.nextFloat())
                    // nextInt(3) picks the accent or one of two fixed hues with equal odds.
                    val col = when (rnd.nextInt(3)) { 0 -> accent; 1 -> 0xFFB06BFF.toInt(); else -> 0xFFFF6BC4.toInt() }
                    glow(p, r, c, cx, cy, rad, col, 0.07f + 0.07f * rnd.nextFloat())
                }
            }
            Kind.BUBBLES -> {
                bg(kind, w, h, base, r, c, p, 0f to mix(base, 0xFF08131C.toInt(), 0.44f), 1f to base)
                val rnd = rnd(11); p.style = Paint.Style.STROKE
                repeat(26) {
                    val x0 = rnd.nextFloat() * w; val sp = 0.05f + rnd.nextFloat() * 0.12f
                    val sz = 6f + rnd.nextFloat() * 26f; val ph = rnd.nextFloat() * 6.28f
                    val baseY = rnd.nextFloat()
                    // Bubbles rise: the fraction grows with t, so y goes from h up to −0.1h before
                    // wrapping back to the bottom.
                    val y = h - h * (((baseY + sp * t) % 1.1f))
                    val x = x0 + 12f * sin(t * 0.7f + ph)
                    p.strokeWidth = maxOf(1.2f, sz * 0.10f)
                    p.color = alpha(0xFFBFE9FF.toInt(), 0.22f + rnd.nextFloat() * 0.2f)
                    c.drawCircle(x, y, sz, p)
                }
                p.style = Paint.Style.FILL
            }
            Kind.MATRIX -> {
                bg(kind, w, h, base, r, c, p, 0f to mix(base, 0xFF04120A.toInt(), 0.5f), 1f to base)
                p.strokeWidth = maxOf(1.5f, w * 0.002f)
                // Column width is at least 18 px or w/30; for w = 1080 that gives 36 px and 30
                // columns, and for w = 300 it gives 16, while narrow views still get 8 columns.
                val cols = maxOf(8, (w / maxOf(18f, w / 30f)).toInt()); val step = w / cols
                val rnd = rnd(20261018); repeat(cols) { col ->
                    val sp = 0.25f + rnd.nextFloat() * 0.5f; val len = h * (0.1f + rnd.nextFloat() * 0.25f)
                    val baseY = rnd.nextFloat() * 2f
                    // Each column has a trail of length len whose top runs from −len to 0.4(h +
                    // len) past the bottom before it wraps; the dot marks the trail's lower end.
                    val y = ((baseY + sp * t) % 1.4f) * (h + len) - len
                    val x = step * (col + 0.5f)
                    p.color = alpha(0xFF7BFFA8.toInt(), 0.3f); c.drawLine(x, y, x, y + len, p)
                    p.color = alpha(0xFFD8FFE4.toInt(), 0.55f); c.drawCircle(x, y + len, maxOf(1.6f, step * 0.12f), p)
                }
            }
            Kind.SILK -> {
                bg(kind, w, h, base, r, c, p, 0f to base, 0.45f to mix(base, accent, 0.14f), 1f to mix(base, 0xFF05040A.toInt(), 0.5f))
                // Each of the four passes draws a glow and its mirror image through the centre, at
                // (w − x, h − y).
                repeat(4) { i ->
                    val ph = 1.7f * i; val y = h * (0.22f + 0.19f * i) + h * 0.06f * sin(t * 0.12f + ph)
                    val x = w * (0.5f + 0.3f * sin(t * 0.08f + ph * 1.3f))
                    glow(p, r, c, x, y, w * 0.62f, mix(accent, 0xFFF3E7FF.toInt(), 0.12f * i + 0.25f), 0.16f)
                    glow(p, r, c, w - x, h - y, w * 0.5f, mix(accent, 0xFF9BE7FF.toInt(), 0.3f), 0.10f)
                }
            }
            Kind.DUSK -> {
                bg(kind, w, h, base, r, c, p, 0f to mix(base, 0xFF120B1E.toInt(), 0.55f), 0.62f to mix(base, accent, 0.26f), 1f to mix(base, 0xFF03020A.toInt(), 0.45f))
                // a runs from 0 to 1 and back; it lowers the horizon glow slightly, widens it and
                // makes it brighter.
                val a = 0.5f + 0.5f * sin(t * 0.20943952f)
                glow(p, r, c, w * 0.5f, h * (0.6f + 0.03f * a), w * (0.55f + 0.08f * a), mix(accent, 0xFFFFC98A.toInt(), 0.45f), 0.16f + 0.10f * a)
                glow(p, r, c, w * 0.25f, h * 0.18f, w * 0.5f, mix(accent, 0xFF8FA8FF.toInt(), 0.4f), 0.08f)
            }
            Kind.RIPPLES -> {
                bg(kind, w, h, base, r, c, p, 0f to mix(base, 0xFF061018.toInt(), 0.4f), 1f to base)
                p.style = Paint.Style.STROKE
                val cx = w * (0.5f + 0.04f * sin(t * 0.05f)); val cy = h * (0.55f + 0.03f * cos(t * 0.04f))
                repeat(6) { i ->
                    val ph = (t / 24f + i / 6f) % 1f; val rad = (0.08f + 0.75f * ph) * maxOf(w, h)
                    p.strokeWidth = maxOf(1.2f, h * 0.0045f); p.color = alpha(mix(accent, 0xFFA8E6FF.toInt(), 0.35f), 0.16f * (1f - ph))
                    r.set(cx - rad, cy - rad, cx + rad, cy + rad); c.drawOval(r, p)
                }
                p.style = Paint.Style.FILL
                // Drawn after STROKE has been reset; glow also resets the paint itself, so the
                // central glow is filled either way.
                glow(p, r, c, cx, cy, w * 0.35f, mix(accent, 0xFFBFE9FF.toInt(), 0.4f), 0.10f)
            }
        }
        // 顶部渐变压暗(所有类型统一)
        p.alpha = 255; p.shader = LinearGradient(0f, 0f, 0f, h * 0.35f, intArrayOf(0x55000000, 0x00000000), null, Shader.TileMode.CLAMP)
        // Shader is cleared after the draw so the shared Paint does not carry the gradient into
        // later calls on this thread.
        c.drawRect(0f, 0f, w, h * 0.35f, p); p.shader = null
    }

    /** 底色竖向渐变：按 1/4 分辨率绘制一次并缓存，之后拉伸绘制到整幅 */
    private fun bg(kind: Kind, w: Float, h: Float, base: Int, r: RectF, c: Canvas, p: Paint, vararg st: Pair<Float, Int>) {
        // Each stop pair is (position, colour); the positions go straight into LinearGradient, so
        // they must rise from 0 to 1 and match the colours in order.
        val colors = IntArray(st.size) { st[it].second }; val pos = FloatArray(st.size) { st[it].first }
        // The key includes the whole-pixel size, the base colour and a hash of the stop colours,
        // so a change in size, theme or accent builds a new bitmap; stop positions are not part of
        // the key.
        val key = kind.id + "|" + w.toInt() + "x" + h.toInt() + "|" + base + "|" + colors.contentHashCode()
        // The caches are shared by every drawing thread (wallpaper, widget frames, previews), so
        // each use holds the cache's lock.
        val bmp = synchronized(baseCache) { baseCache[key] ?: buildBaseBitmap(key, w, h, colors, pos).also { baseCache[key] = it } }
        // The small bitmap is scaled up to fill w × h with the caller's paint, which is still at
        // full alpha after the reset in frame.
        r.set(0f, 0f, w, h); c.drawBitmap(bmp, null, r, p)
    }

    private fun buildBaseBitmap(key: String, w: Float, h: Float, colors: IntArray, pos: FloatArray): Bitmap {
        // A quarter of the size on each side, so 1080 × 2400 becomes 270 × 600; the clamp keeps
        // views smaller than 4 px at a width or height of 1.
        val bw = (w * 0.25f).toInt().coerceAtLeast(1); val bh = (h * 0.25f).toInt().coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
        Canvas(bmp).drawRect(0f, 0f, bw.toFloat(), bh.toFloat(), Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(0f, 0f, 0f, bh.toFloat(), colors, pos, Shader.TileMode.CLAMP)
        })
        return bmp
    }


    /** 径向软光晕：白色精灵位图按颜色着色(SRC_IN)，按透明度绘制 */
    private fun glow(p: Paint, r: RectF, c: Canvas, cx: Float, cy: Float, rad: Float, col: Int, a: Float) {
        // The sprite is stretched to a square of side 2rr, so rad is the distance from the centre
        // at which the glow fades out fully.
        val rr = rad.coerceAtLeast(1f)
        val spr = glowSprite()
        // Alpha never drops to 0: a = 0 still draws at 1/255, and a = 0.3 gives 76.
        val ai = (a.coerceIn(0f, 1f) * 255).toInt().coerceIn(1, 255)
        // Resets the shared Paint, so any stroke width or style a caller set before calling glow
        // is lost.
        p.reset(); p.isAntiAlias = true; p.alpha = ai
        p.colorFilter = synchronized(tintCache) { tintCache.getOrPut(col) { PorterDuffColorFilter(col, PorterDuff.Mode.SRC_IN) } }
        r.set(cx - rr, cy - rr, cx + rr, cy + rr)
        c.drawBitmap(spr, null, r, p)
        p.colorFilter = null; p.alpha = 255
    }

    /** 缓存 128 白色径向精灵(中心实、0.35r 仍实、边缘淡出) */
    @Synchronized private fun glowSprite(): Bitmap {
        // The function is synchronized on the object, so only the first caller builds the sprite
        // and every later caller gets the same bitmap.
        glowBmp?.let { return it }
        val s = 128
        val b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        val ctr = s / 2f
        Canvas(b).drawCircle(ctr, ctr, ctr, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Solid white out to 35% of the radius, then fading to transparent at the edge; SRC_IN
            // tinting keeps this alpha shape and swaps in the colour.
            shader = RadialGradient(ctr, ctr, ctr, intArrayOf(Color.WHITE, Color.WHITE, 0x00000000),
                floatArrayOf(0f, 0.35f, 1f), Shader.TileMode.CLAMP)
        })
        return b.also { glowBmp = it }
    }

    /** 叠加粒子层：在整幅 w×h 上绘制该类型的粒子；strength 0-1 控制显著度。 */
    fun particles(c: Canvas, kind: Kind, t: Float, w: Float, h: Float, accent: Int, strength: Float = 0.8f) {
        // A strength of 0 or less returns at once; values above 1 are clamped to 1 below.
        if (w <= 0f || h <= 0f || strength <= 0f) return
        val p = PAINT.get().apply { reset(); isAntiAlias = true }; val r = RECT.get()
        val s = strength.coerceIn(0f, 1f)
        when (kind) {
            Kind.STARS -> {
                // Uses the same seed as frame's stars, but takes four draws per star instead of
                // five, so the two layouts differ after the first star.
                val rnd = rnd(20261018); repeat(70) { val x = rnd.nextFloat() * w; val y = rnd.nextFloat() * h
                    val tw = (0.55f + 0.45f * sin(t * 1.6f + rnd.nextFloat() * 6.28f)) * 0.5f * s
                    p.color = alpha(Color.WHITE, tw); c.drawCircle(x, y, 0.8f + rnd.nextFloat() * 1.4f, p) }
            }
            Kind.PETALS -> {
                // Takes the same seven draws in the same order as frame's petals, so the first 44
                // petals share start points, speeds and sway; only the size formula and colour
                // differ.
                val rnd = rnd(8); repeat(44) { val x0 = rnd.nextFloat() * w; val sp = 0.1f + rnd.nextFloat() * 0.22f
                    val amp = 18f + rnd.nextFloat() * 40f; val ph = rnd.nextFloat() * 6.28f; val sz = 3f + rnd.nextFloat() * 5f
                    val baseY = rnd.nextFloat(); val y = ((baseY + sp * t) % 1.15f) * h - h * 0.08f
                    val x = x0 + amp * sin(t * 0.9f + ph)
                    p.color = alpha(0xFFFFC0D8.toInt(), (0.25f + rnd.nextFloat() * 0.45f) * s)
                    r.set(x, y, x + sz * 1.7f, y + sz); c.drawOval(r, p) }
            }
            Kind.SNOW -> {
                // Matches frame's snow draw for draw as well, so these 60 flakes follow the paths
                // of frame's first 60.
                val rnd = rnd(31); repeat(60) { val x0 = rnd.nextFloat() * w; val sp = 0.06f + rnd.nextFloat() * 0.14f
                    val ph = rnd.nextFloat() * 6.28f
                    val sz = 1.4f + rnd.nextFloat() * 3f; val baseY = rnd.nextFloat()
                    val y = ((baseY + sp * t) % 1.1f) * h - h * 0.05f
                    val drift = 10f + rnd.nextFloat() * 20f; val x = x0 + drift * sin(t * 0.5f + ph)
                    p.color = alpha(Color.WHITE, (0.35f + rnd.nextFloat() * 0.5f) * s); c.drawCircle(x, y, sz, p) }
            }
            Kind.FIREFLIES -> {
                val rnd = rnd(2026); repeat(24) { val cx = rnd.nextFloat() * w; val cy = rnd.nextFloat() * h
                    val rx = 20f + rnd.nextFloat() * 60f; val ry = 15f + rnd.nextFloat() * 45f; val ph = rnd.nextFloat() * 6.28f
                    val x = cx + rx * sin(t * 0.35f + ph); val y = cy + ry * cos(t * 0.27f + ph * 1.7f)
                    val b = (0.35f + 0.65f * (0.5f + 0.5f * sin(t * 1.1f + ph)))
                    // Builds a new radial gradient for each firefly, centred on its current
                    // position, instead of using the cached sprite; the outer stop is transparent.
                    p.shader = RadialGradient(x, y, 26f + 20f * b, intArrayOf(alpha(0xFFB7FF8A.toInt(), b * 0.28f * s), 0),
                        floatArrayOf(0f, 1f), Shader.TileMode.CLAMP)
                    c.drawCircle(x, y, 26f + 20f * b, p); p.shader = null }
            }
            Kind.BOKEH -> {
                val rnd = rnd(404); repeat(18) { val cx = rnd.nextFloat() * w; val cy = rnd.nextFloat() * h
                    val rad = w * (0.04f + rnd.nextFloat() * 0.10f)
                    val a = (0.1f + 0.12f * (0.5f + 0.5f * sin(t * 0.6f + rnd.nextFloat() * 6.28f))) * s
                    val col = if (rnd.nextBoolean()) accent else 0xFFFFC46B.toInt()
                    p.shader = RadialGradient(cx, cy, rad, intArrayOf(alpha(col, a), 0), floatArrayOf(0f, 1f), Shader.TileMode.CLAMP)
                    c.drawCircle(cx, cy, rad, p); p.shader = null }
            }
            Kind.BUBBLES -> {
                // STROKE stays in place for the whole loop and is set back to FILL afterwards, so
                // later users of this thread's Paint draw filled shapes.
                val rnd = rnd(11); p.style = Paint.Style.STROKE; repeat(20) {
                    val x0 = rnd.nextFloat() * w; val sp = 0.05f + rnd.nextFloat() * 0.12f; val sz = 6f + rnd.nextFloat() * 22f
                    val ph = rnd.nextFloat() * 6.28f; val baseY = rnd.nextFloat()
                    val y = h - h * (((baseY + sp * t) % 1.1f)); val x = x0 + 12f * sin(t * 0.7f + ph)
                    p.strokeWidth = maxOf(1.1f, sz * 0.10f)
                    p.color = alpha(0xFFBFE9FF.toInt(), (0.22f + rnd.nextFloat() * 0.2f) * s)
                    c.drawCircle(x, y, sz, p) }
                p.style = Paint.Style.FILL
            }
            else -> {} // 其余类型没有粒子层
        }
    }

    /**
     * Reseeding the per-thread Random gives the same sequence for a seed on every call, which
     * keeps particles in place from frame to frame.
     */
    private fun rnd(seed: Int): Random = RND.get().apply { setSeed(seed.toLong()) }
    /**
     * Replaces the alpha byte and keeps the RGB; for example a = 0.5 gives 127 (0x7F), and values
     * outside 0 to 1 are clamped.
     */
    private fun alpha(col: Int, a: Float): Int { val aa = (a.coerceIn(0f, 1f) * 255).toInt(); return (col and 0x00FFFFFF) or (aa shl 24) }
    /** 两色按通道线性混合(t 取 0..1)，结果不透明 */
    private fun mix(a: Int, b: Int, t: Float): Int {
        // Rounds each channel toward zero and clamps it to 0 to 255, so t outside 0 to 1 saturates
        // instead of wrapping.
        fun ch(s: Int, e: Int) = ((s + (e - s) * t).toInt()).coerceIn(0, 255)
        // Alpha is forced to 0xFF whatever the inputs are; for example, black and white at t = 0.5
        // give 0xFF7F7F7F.
        fun r(s: Int, e: Int) = (ch(s shr 16 and 0xff, e shr 16 and 0xff) shl 16) or (0xFF shl 24) or
            (ch(s shr 8 and 0xff, e shr 8 and 0xff) shl 8) or ch(s and 0xff, e and 0xff)
        return r(a, b)
    }
}
