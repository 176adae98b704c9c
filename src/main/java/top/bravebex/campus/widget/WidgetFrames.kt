/*
 * Builds short looping frame sets of FRAMES bitmaps for home-screen widgets from a spec string, by
 * procedural drawing, by animating the user photo or a wall item, or by sampling a user video or
 * GIF. forSpec tries each spec parser in turn, builds a cache key, and looks first in a one-entry
 * in-memory LruCache, then on disk, before rendering through render or renderMedia, which write to
 * both. Disk holds a single frame directory under cacheDir/wframes with a meta stamp;
 * existingFiles and frameFiles read that directory. ensureAsync runs frameFiles on one background
 * thread and reports back on the main thread.
 */
package top.bravebex.campus.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Movie
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import top.bravebex.campus.ui.theme.UserMedia

object WidgetFrames {
    /**
     * Every loop over frames uses this count, and a disk group is only accepted when
     * f0..f(FRAMES-1) all exist.
     */
    const val FRAMES = 4
    /**
     * With 4 frames, one loop spans 4 × 0.32 = 1.28 s; drawCinemagraph divides by this product so
     * frame i sits at i/4 of a full cycle.
     */
    const val STEP_SEC = 0.32f            // 帧间隔 → 约 1.3s 一个循环
    /**
     * Max size 1 with the default per-entry size, so a put under a new key evicts the previous
     * frame list.
     */
    private val cache = LruCache<String, List<Bitmap>>(1)

    /**
     * Only memory is dropped; the next forSpec falls through to disk or re-renders.
     */
    fun clear() = cache.evictAll()

    /**
     * 取（或生成）某 spec 的逐帧位图，带磁盘持久化。
     * 内存 LRU → 磁盘 → 现算（并落盘）。内存仅缓最近一组。
     * [speed] 循环时长倍率（1.0=基准）；组缓存 key 已按它分桶。
     */
    fun forSpec(ctx: Context, spec: String, wPx: Int, hPx: Int, speed: Float = 1f, fullRes: Boolean = false): List<Bitmap>? {
        // Parsers are tried in this order and the first match decides the branch; a spec matching
        // none returns null at the end.
        WidgetDyn.parse(spec)?.let { (kind, accent) ->
            // 组缓存 key 带尺寸与 fullRes 分桶。
            val key = "p|${kind.id}|$accent|$wPx|$hPx|s$speed${if (fullRes) "|hd" else ""}"
            cache.get(key)?.let { return it }
            // A disk hit is promoted back into memory but does not rewrite meta.
            diskLoad(ctx, key)?.let { cache.put(key, it); return it }
            // Painter time is t divided by speed, clamped to at least 0.2: speed 2 feeds 0, 0.16,
            // 0.32, 0.48 s, so motion runs at half rate; speed 0.1 is treated as 0.2.
            return render(ctx, key, wPx, hPx, fullRes, stamp(ctx, spec, wPx, hPx, speed)) { c, w, h, t -> DynPainter.frame(c, kind, t / speed.coerceAtLeast(0.2f), w.toFloat(), h.toFloat(), accent) }  // stamp 供秒开快路径比对
        }
        // 照片特效：按「照片文件 mtime + 特效」缓存磁盘，换照片/换特效自动重算。
        WidgetDyn.parseImage(spec)?.let { effect ->
            val photo = WidgetThemes.userImageFile(ctx)
            if (!photo.exists()) return null
            // A missing or undecodable photo yields null and nothing is cached.
            val src = runCatching { BitmapFactory.decodeFile(photo.absolutePath) }.getOrNull() ?: return null
            // The photo's mtime is in the key, so replacing the photo produces a new key instead
            // of a stale hit.
            val key = "i|${effect.id}|${photo.lastModified()}|$wPx|$hPx|s$speed${if (fullRes) "|hd" else ""}"
            cache.get(key)?.let { return it }
            diskLoad(ctx, key)?.let { cache.put(key, it); return it }
            val accent = WidgetThemes.of(WidgetThemes.spec(ctx)).accentColor
            return render(ctx, key, wPx, hPx, fullRes, stamp(ctx, spec, wPx, hPx, speed)) { c, w, h, t -> drawCinemagraph(c, src, effect, t / speed.coerceAtLeast(0.2f), w.toFloat(), h.toFloat(), accent) }  // stamp 供秒开快路径比对
        }
        // 动态壁纸条目：按条目文件 mtime 缓存，图片上叠该条目的效果。
        WallDyn.parse(spec)?.let { item ->
            val src = WallDyn.file(ctx, item.id)
            if (!src.isFile) return null
            val key = "wd|${item.id}|${src.lastModified()}|$wPx|$hPx|s$speed${if (fullRes) "|hd" else ""}"
            cache.get(key)?.let { return it }
            diskLoad(ctx, key)?.let { cache.put(key, it); return it }
            // Here the source is decoded only after both caches miss.
            val bmp = runCatching { BitmapFactory.decodeFile(src.absolutePath) }.getOrNull() ?: return null
            val accent = WidgetThemes.of(WidgetThemes.spec(ctx)).accentColor
            return render(ctx, key, wPx, hPx, fullRes, stamp(ctx, spec, wPx, hPx, speed)) { c, w, h, t -> drawCinemagraph(c, bmp, item.effect, t / speed.coerceAtLeast(0.2f), w.toFloat(), h.toFloat(), accent) }  // stamp 供秒开快路径比对
        }
        // 用户自定义视频/GIF（WIDGET 槽位）：key 不含速度。
        UserMedia.parse(spec)?.let { kind ->
            val slotMedia = UserMedia.current(ctx, UserMedia.Slot.WIDGET) ?: return null
            // Null when the widget slot has no media or holds the other kind than the spec asks
            // for.
            if (slotMedia.kind != kind) return null
            // Speed is left out of this key, but the stamp passed below still includes it.
            val key = "m|${kind.id}|${slotMedia.file.lastModified()}|$wPx|$hPx${if (fullRes) "|hd" else ""}"
            cache.get(key)?.let { return it }
            diskLoad(ctx, key)?.let { cache.put(key, it); return it }
            return renderMedia(ctx, key, slotMedia, wPx, hPx, fullRes, stamp(ctx, spec, wPx, hPx, speed))
        }
        return null
    }

    /**
     * 帧组的输入戳（spec/尺寸/速度/源文件时间）：存盘时写入 meta，existingFiles 据此判断落盘帧是否属于当前请求。
     */
    internal fun stamp(ctx: Context, spec: String, wPx: Int, hPx: Int, speed: Float): String = "$spec|$wPx|$hPx|s$speed|${sourceTime(ctx, spec)}"

    /** 帧所取源文件（用户照片 / 壁纸条目 / 小组件槽位媒体）的修改时间；纯绘制的 spec 没有源文件，记 0。 */
    private fun sourceTime(ctx: Context, spec: String): Long = when {
        // Branch order matters: the photo spec is tested first, then slot media, then wall items;
        // a WidgetDyn.parse spec falls to the else and gets 0 since WallDyn.parse does not match
        // it.
        WidgetDyn.parseImage(spec) != null -> WidgetThemes.userImageFile(ctx).lastModified()
        UserMedia.parse(spec) != null -> UserMedia.current(ctx, UserMedia.Slot.WIDGET)?.file?.lastModified() ?: 0L
        else -> WallDyn.parse(spec)?.let { WallDyn.file(ctx, it.id).lastModified() } ?: 0L
    }

    /**
     * 不触发生成地取已落盘帧文件：缓存目录中的第一个子目录即当前帧组；
     * meta 与 stamp 不符或帧文件不全时返回 null。
     */
    fun existingFiles(ctx: Context, spec: String, wPx: Int, hPx: Int, speed: Float = 1f): List<File>? {
        // diskSave leaves at most one subdirectory, so the first one found is taken as the current
        // group; a missing wframes folder makes listFiles null and the result null.
        val dir = File(ctx.cacheDir, "wframes").listFiles()?.firstOrNull { it.isDirectory } ?: return null
        val onDisk = runCatching { File(dir, "meta").readText() }.getOrNull() ?: return null  // 读取失败当“不可用”
        // A stale group left by another spec, size, speed or source file fails this comparison.
        if (onDisk != stamp(ctx, spec, wPx, hPx, speed)) return null
        val files = (0 until FRAMES).map { File(dir, "f$it.png") }
        // Every frame must exist and be non-empty, otherwise null rather than a partial list.
        return files.takeIf { it.all { f -> f.isFile && f.length() > 0L } }
    }

    /** 该 spec 是否为动态（逐帧渲染）。 */
    fun isDynamic(spec: String): Boolean = WallDyn.parse(spec) != null
        || WidgetDyn.parse(spec) != null
        || WidgetDyn.parseImage(spec) != null
        || UserMedia.parse(spec) != null

    // 后台单线程预烤帧文件，完成后在主线程回调 onReady；
    // 用 applicationContext 避免泄漏 Activity；pending 跳过与在途请求相同的重复调用。
    private val io = Executors.newSingleThreadExecutor { r -> Thread(r, "wframes").apply { isDaemon = true } }
    @Volatile private var pending: String? = null
    /**
     * The de-dup key joins spec, size and speed; a different request overwrites pending and is
     * queued behind any running job on the single thread.
     */
    fun ensureAsync(ctx: Context, spec: String, wPx: Int, hPx: Int, speed: Float, onReady: () -> Unit) {
        val app = ctx.applicationContext
        val key = spec + "|" + wPx + "|" + hPx + "|" + speed
        if (pending == key) return
        pending = key
        io.execute {
            // Failures are swallowed, so onReady still fires; callers must re-check the files.
            runCatching { frameFiles(app, spec, wPx, hPx, speed) }
            // Cleared before posting, so a callback that calls ensureAsync with the same key is
            // not dropped.
            pending = null
            Handler(Looper.getMainLooper()).post { runCatching { onReady() } }   // 烤完在主线程回调
        }
    }

    /** 落盘的当前活帧目录（diskSave 只保留一个）。 */
    private fun currentDir(ctx: Context): File? = File(ctx.cacheDir, "wframes").listFiles()?.firstOrNull { it.isDirectory }

    private fun isComplete(dir: File?, need: Int): Boolean =
        dir != null && (0 until need).all { val f = File(dir, "f$it.png"); f.isFile && f.length() > 0L }

    /**
     * 逐帧 PNG 文件：先取（或生成）帧组；**目录不全就整组清掉重取一次**，
     * 绝不用残缺目录里的零件凑帧；仍不全则返回 null。
     */
    fun frameFiles(ctx: Context, spec: String, wPx: Int, hPx: Int, speed: Float = 1f): List<File>? {
        // Always full resolution, so the disk group matches what widgets load by file.
        var frames = forSpec(ctx, spec, wPx, hPx, speed, fullRes = true) ?: return null
        var dir = currentDir(ctx)
        if (!isComplete(dir, frames.size)) {          // 活目录不全/缺失：
            clear()                                   // 清内存 LRU，forSpec 见 LRU 命中会跳过重画、跳过重落盘——必须一起清，才真正重烤这一组
            frames = forSpec(ctx, spec, wPx, hPx, speed, fullRes = true) ?: return null
            dir = currentDir(ctx)
        }
        if (!isComplete(dir, frames.size)) return null  // 重烤后仍不全：返回 null
        // Paths are derived from the live directory, which by now passed isComplete for
        // frames.size.
        return (0 until frames.size).map { File(dir, "f$it.png") }
    }

    // ── 持久化：每个 key 一目录 f0..f3.png ──
    private fun frameDir(ctx: Context, key: String) = File(ctx.cacheDir, "wframes/" + Integer.toHexString(key.hashCode()))

    /**
     * The returns inside this inline runCatching exit diskLoad directly, so any missing, empty or
     * undecodable frame rejects the whole group.
     */
    private fun diskLoad(ctx: Context, key: String): List<Bitmap>? = runCatching {
        val d = frameDir(ctx, key)
        if (!d.isDirectory) return null
        val out = ArrayList<Bitmap>(FRAMES)
        for (i in 0 until FRAMES) {
            val f = File(d, "f$i.png")
            if (!f.isFile || f.length() == 0L) return null
            out.add(BitmapFactory.decodeFile(f.absolutePath) ?: return null)
        }
        out
    }.getOrNull()

    /** 存盘：先把 stamp 写进 meta，再删掉同级其他目录（只留这一组），最后写各帧 PNG。 */
    private fun diskSave(ctx: Context, key: String, out: List<Bitmap>, stamp: String = ""): Result<Unit> = runCatching {
        val d = frameDir(ctx, key)
        d.mkdirs()
        // Meta is written before the frames, so a reader must also verify frame files, as
        // existingFiles and isComplete do.
        runCatching { File(d, "meta").writeText(stamp) }      // 先写 stamp，写失败不影响存帧
        // Every sibling directory is deleted, leaving only this key's group on disk.
        d.parentFile?.listFiles()?.forEach { c -> if (c.absolutePath != d.absolutePath) c.deleteRecursively() }
        out.forEachIndexed { i, b ->
            FileOutputStream(File(d, "f$i.png")).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    /**
     * 帧尺寸缩放：按像素预算等比缩小未缩放的目标尺寸 wPx/hPx，
     * 并保证宽不小于 120、高不小于 80。返回（宽, 高, 缩放比）。
     */
    private fun frameSize(wPx: Int, hPx: Int, fullRes: Boolean = false): Triple<Int, Int, Float> {
        // fullRes → 上限 ~420k 像素，缩放比不超过 1；否则 ~40k 像素，缩放比不超过 0.7。
        val s = minOf(if (fullRes) 1f else 0.7f, sqrt((if (fullRes) 420_000f else 40_000f) / (wPx.toLong() * hPx)))
            .coerceAtLeast(0.04f)
        // Example 1000×500: fullRes gives s = √(420000/500000) ≈ 0.917, so 916×458; otherwise s =
        // min(0.7, 0.283) = 0.283, so 282×141; 100×50 non-fullRes gives s 0.7 but is floored to
        // 120×80.
        return Triple(max(120, (wPx * s).toInt()), max(80, (hPx * s).toInt()), s)
    }

    /**
     * 用户自定义视频/GIF 的逐帧图：视频在时长的 12%–84% 区间均匀取帧，GIF 按时长均匀取帧；
     * 每帧 cover 裁切后走 ImgLift 与圆角，不足 FRAMES 帧时用最后一帧补齐。
     */
    private fun renderMedia(
        ctx: Context,
        key: String,
        media: UserMedia.Media,
        wPx: Int,
        hPx: Int,
        fullRes: Boolean = false,
        stamp: String = "",
    ): List<Bitmap>? {
        val (w, h, s) = frameSize(wPx, hPx, fullRes)
        // The corner radius is scaled by the same factor so it matches the downscaled frame.
        val radius = WidgetArt.radiusFor(hPx, 1f) * s
        val out = ArrayList<Bitmap>(FRAMES)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
        // 逐帧 cover 裁切，再走 ImgLift 与圆角。
        fun blitFull(src: Bitmap?) {
            src ?: return
            val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val c = Canvas(b)
            // Cover fit takes the larger ratio: 1920×1080 into 282×141 uses 0.1469, drawing
            // 282×158.6 at y = −8.8, and the canvas clips the overflow.
            val scale = maxOf(w.toFloat() / src.width, h.toFloat() / src.height)
            val dw = src.width * scale
            val dh = src.height * scale
            c.drawBitmap(
                src,
                Rect(0, 0, src.width, src.height),
                RectF((w - dw) / 2f, (h - dh) / 2f, (w + dw) / 2f, (h + dh) / 2f),
                paint,
            )
            // A null source adds nothing, so fewer than FRAMES frames can result and are padded
            // later.
            out.add(WidgetArt.rounded(ImgLift.lift(b), radius))
        }
        when (media.kind) {
            UserMedia.Kind.VIDEO -> {
                val r = MediaMetadataRetriever()
                try {
                    r.setDataSource(media.file.path)
                    val durMs = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        ?.toLongOrNull()?.takeIf { it > 400 } ?: 1400L
                    for (i in 0 until FRAMES) {
                        // frac runs 0.12, 0.36, 0.60, 0.84; for a 10 s video that is 1.2, 3.6, 6.0
                        // and 8.4 s, passed in microseconds.
                        val frac = i * 0.72f / (FRAMES - 1).coerceAtLeast(1) + 0.12f
                        blitFull(r.getFrameAtTime((durMs * 1000L * frac).toLong(), MediaMetadataRetriever.OPTION_CLOSEST))
                    }
                } catch (_: Exception) {
                    // Any failure returns null before caching or saving; release still runs in
                    // finally.
                    return null
                } finally {
                    runCatching { r.release() }
                }
            }
            UserMedia.Kind.GIF -> {
                val movie = runCatching { Movie.decodeFile(media.file.path) }.getOrNull()
                if (movie != null) {
                    // A GIF reporting zero duration is stepped through as if 1000 ms long.
                    val dur = movie.duration().takeIf { it > 0 } ?: 1000
                    for (i in 0 until FRAMES) {
                        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                        val c = Canvas(b)
                        // 按 cover 比例缩放后绘制该时刻的 GIF 帧。
                        val k = maxOf(w.toFloat() / movie.width(), h.toFloat() / movie.height())
                        val mw = (movie.width() * k).toInt()
                        val mh = (movie.height() * k).toInt()
                        c.save()
                        c.translate((w - mw) / 2f, (h - mh) / 2f)
                        c.scale(k, k)
                        // Integer math: dur 2000 gives times 0, 500, 1000, 1500 ms.
                        movie.setTime(dur * i / FRAMES % dur)
                        movie.draw(c, 0f, 0f)
                        c.restore()
                        out.add(WidgetArt.rounded(ImgLift.lift(b), radius))
                    }
                } else {
                    // Movie 解码失败时退为静态首帧，同样做 cover 裁切。
                    blitFull(BitmapFactory.decodeFile(media.file.path))
                }
            }
        }
        if (out.isEmpty()) return null
        // Padding repeats the same Bitmap instance, and diskSave writes it under each remaining
        // index.
        while (out.size < FRAMES) out.add(out.last())
        cache.put(key, out)
        // The save Result is ignored; frames stay in memory even if the disk write fails.
        diskSave(ctx, key, out, stamp)
        return out
    }

    /** 逐帧现算：draw(canvas, 宽, 高, t) 画第 i 帧（t = i × STEP_SEC 秒），圆角后入缓存并落盘。 */
    private fun render(
        ctx: Context,
        key: String,
        wPx: Int,
        hPx: Int,
        fullRes: Boolean = false,
        stamp: String = "",
        draw: (Canvas, Int, Int, Float) -> Unit,
    ): List<Bitmap> {
        val (w, h, s) = frameSize(wPx, hPx, fullRes)
        val radius = WidgetArt.radiusFor(hPx, 1f) * s
        val out = ArrayList<Bitmap>(FRAMES)
        for (i in 0 until FRAMES) {
            val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            draw(Canvas(b), w, h, i * STEP_SEC)
            val rounded = WidgetArt.rounded(b, radius)
            // Recycled only when rounding produced a new bitmap; if it returned the same one, that
            // one is kept.
            if (rounded !== b) b.recycle()
            out.add(rounded)
        }
        cache.put(key, out)
        diskSave(ctx, key, out, stamp)
        return out
    }

    // ── 照片动态效果：DRIFT 只做画面呼吸漂移，其余在其上叠加对应粒子 ──
    enum class ImgEffect(val id: String, val label: String, val hint: String) {
        DRIFT("drift", "微动", "画面缓慢推近再退回，像实拍镜头"),
        PETALS("petals", "樱瓣", "花瓣从画面前面飘过"),
        SNOW("snow", "落雪", "细雪往下落"),
        BOKEH("bokeh", "光斑", "暖色光点一明一暗"),
        STARS("stars", "星点", "细小的星星在闪"),
        FIREFLIES("fireflies", "萤火", "夏夜的光点在飘"),
        BUBBLES("bubbles", "气泡", "气泡慢慢往上浮");

        companion object {
            /**
             * Unknown or null ids give null.
             */
            fun of(id: String?): ImgEffect? = entries.firstOrNull { it.id == id }
        }
    }

    /**
     * 一帧合成式动态照片。[t] 秒→相位；图在后（慢呼吸 + 漂移），
     * 粒子在前，底部再叠一道渐变。
     */
    internal fun drawCinemagraph(
        c: Canvas,
        src: Bitmap,
        effect: ImgEffect,
        t: Float,
        w: Float,
        h: Float,
        accent: Int,
    ) {
        // Phase reaches 2π at t = 1.28 s; at speed 1 the four frames get 0, π/2, π, 3π/2, so
        // breath is 1.03, 1.06, 1.03, 1.00.
        val phase = t / (FRAMES * STEP_SEC) * 2f * PI.toFloat()
        // 背景呼吸：缩放 1.00–1.06。
        val breath = 1.03f + 0.03f * sin(phase)
        // Pan amplitudes are 1.2% of width and 1.0% of height.
        val drift = 0.012f * w * sin(phase * 0.7f)
        val drift2 = 0.010f * h * cos(phase * 0.9f)
        // breath stays at or above 1, so the cover fit never shrinks below the frame.
        val baseScale = max(w / src.width, h / src.height) * breath
        val dw = src.width * baseScale
        val dh = src.height * baseScale
        val l = (w - dw) / 2f + drift
        val top = (h - dh) / 2f + drift2
        val f = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
        c.drawBitmap(src, Rect(0, 0, src.width, src.height), RectF(l, top, l + dw, top + dh), f)

        // 前景效果在上。
        if (effect != ImgEffect.DRIFT) {
            val kind = when (effect) {
                ImgEffect.PETALS -> DynPainter.Kind.PETALS
                ImgEffect.SNOW -> DynPainter.Kind.SNOW
                ImgEffect.BOKEH -> DynPainter.Kind.BOKEH
                ImgEffect.STARS -> DynPainter.Kind.STARS
                ImgEffect.FIREFLIES -> DynPainter.Kind.FIREFLIES
                ImgEffect.BUBBLES -> DynPainter.Kind.BUBBLES
                // Unreachable inside this if, but the when must cover every entry.
                ImgEffect.DRIFT -> DynPainter.Kind.PETALS
            }
            // t is the already speed-scaled time, so particles share the background's rate.
            DynPainter.particles(c, kind, t, w, h, accent, 0.55f)
        }

        // 底部渐变（透明 → 40% 黑）。
        val p = Paint()
        // The gradient starts at 45% of height and is clamped to the bottom edge.
        val barTop = h * 0.45f
        p.shader = LinearGradient(
            0f, barTop, 0f, h,
            intArrayOf(0x00000000, 0x66000000), null,
            Shader.TileMode.CLAMP,
        )
        c.drawRect(0f, barTop, w, h, p)
    }
}
