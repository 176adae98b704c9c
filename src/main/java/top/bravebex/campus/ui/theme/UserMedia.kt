/*
 * Stores one user-chosen GIF or video per slot in an "appearance" folder under the app's files
 * directory, and draws it as a Compose background. Each slot keeps a single file named
 * theme_media_<slot key>.<ext>. The save, saveBytes and copyTo functions clear the slot before
 * writing, so that current can find the file by name prefix and take its kind from the extension.
 * Settings refer to the media by "media:<id>" strings built by spec and read by parse. stillBitmap
 * picks a static frame, while UserMediaBackground plays the file: a GIF loops in an ImageView, and
 * a video plays muted in a looping view that stays invisible over a poster frame until playback is
 * ready.
 */
package top.bravebex.campus.ui.theme

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.VideoView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 用户自设的动态主题（GIF/视频）：纯文件管理。
 *  以只读引用(`media:<kind>`)的形式被主题设置使用。 */
object UserMedia {
    const val PREFIX = "media:"

    /** 槽位：[APP]=App 全局主题；[WIDGET]=桌面小组件专属（独立文件）。 */
    enum class Slot(val key: String) { APP("app"), WIDGET("widget") }

    enum class Kind(val id: String, val label: String) {
        GIF("gif", "GIF 动图"),
        VIDEO("video", "视频")
    }

    /**
     * Returns a kind only when the prefix is present and the remainder equals an id exactly:
     * "media:gif" gives GIF, while "media:GIF" and plain "gif" give null.
     */
    fun parse(spec: String): Kind? = if (spec.startsWith(PREFIX))
        Kind.entries.firstOrNull { it.id == spec.removePrefix(PREFIX) } else null

    fun spec(kind: Kind): String = PREFIX + kind.id

    private const val DIR = "appearance"
    /**
     * Creates the folder on every call, so writers never need to check that it exists; the mkdirs
     * result is ignored.
     */
    private fun dir(ctx: Context) = File(ctx.filesDir, DIR).apply { mkdirs() }

    private fun fileOf(ctx: Context, slot: Slot): File? {
        val d = dir(ctx)
        // Matches on the name prefix with any extension. Because listFiles gives no order, this
        // relies on every writer clearing the slot first, so that at most one file matches.
        d.listFiles()?.firstOrNull { it.name.startsWith("theme_media_${slot.key}.") }?.let { return it }
        // 兼容迁移：旧版（无分槽位）的文件视作 App 槽位
        if (slot == Slot.APP) d.listFiles()?.firstOrNull { it.name.startsWith("theme_media.") }?.let { return it }
        return null
    }

    /** 该槽位当前资源（无则 null）。 */
    fun current(ctx: Context, slot: Slot = Slot.APP): Media? {
        val f = fileOf(ctx, slot) ?: return null
        // A file that vanished or has zero bytes counts as no media.
        if (!f.exists() || f.length() == 0L) return null
        val ext = f.extension.lowercase(Locale.ROOT)
        // The kind comes only from the extension, not from the content. For example,
        // theme_media_widget.webm gives VIDEO, and an unknown extension gives null even though the
        // file exists.
        val kind = when (ext) {
            "gif" -> Kind.GIF
            "mp4", "webm", "mkv" -> Kind.VIDEO
            else -> null
        } ?: return null
        return Media(kind, f)
    }

    /** 该文件此机能不能播（GIF=位图可解；视频=MediaMetadataRetriever 真取到时长与宽度）。 */
    fun playable(f: File): Boolean = runCatching {
        if (!f.isFile || f.length() == 0L) return@runCatching false
        when (f.extension.lowercase(Locale.ROOT)) {
            "gif" -> BitmapFactory.Options().run {
                // Reads only the header, so no pixel memory is allocated; an unreadable file
                // leaves outWidth at -1 and fails the check.
                inJustDecodeBounds = true
                BitmapFactory.decodeFile(f.absolutePath, this)
                outWidth > 0 && outHeight > 0
            }
            else -> MediaMetadataRetriever().use { r ->
                r.setDataSource(f.path)
                // Every non-gif extension is probed here, and the file counts as playable only if
                // both duration and width parse to positive numbers; any exception yields false.
                val dur = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                val w = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
                dur > 0L && w > 0
            }
        }
    }.getOrDefault(false)

    /** 视频分辨率；取不到返回 null。 */
    fun videoSize(f: File): Pair<Int, Int>? = runCatching {
        MediaMetadataRetriever().use { r ->
            r.setDataSource(f.path)
            val w = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
            val h = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
            // Returns null rather than a partial size, for example when the width is 1920 but the
            // height is missing.
            if (w > 0 && h > 0) w to h else null
        }
    }.getOrNull()

    /** 清空（[slot]=null → 两槽位都清）。 */
    fun clear(ctx: Context, slot: Slot? = null) {
        // fileOf reads the old unslotted file as the app slot, so clearing that slot removes it too.
        dir(ctx).listFiles()
            ?.filter { if (slot == null) it.name.startsWith("theme_media") else it.name.startsWith("theme_media_${slot.key}.")
                || (slot == Slot.APP && it.name.startsWith("theme_media.")) }
            ?.forEach { runCatching { it.delete() } }
    }

    /**
     * The limit is checked against the bytes actually read, not against a size reported by the
     * provider.
     */
    private const val MAX_BYTES = 80L * 1024 * 1024   // 80 MB 上限

    /** 把 [uri] 指向的 GIF/视频复制到该槽位；类型不符、超过 [MAX_BYTES] 或保存失败 → null。 */
    fun save(ctx: Context, uri: Uri, slot: Slot = Slot.APP): Kind? = runCatching {
        val cr = ctx.contentResolver
        val mime = (cr.getType(uri) ?: "").lowercase(Locale.ROOT)
        val name = (uri.lastPathSegment ?: "").substringAfterLast('/').lowercase(Locale.ROOT)
        val ext = when {
            // A ".gif" name wins even over a video MIME type. With an empty MIME type, "clip.mp4"
            // gives null, because the video branches need a "video/" MIME type.
            mime == "image/gif" || name.endsWith(".gif") -> "gif"
            mime.startsWith("video/") && (mime.contains("mp4") || name.endsWith(".mp4")) -> "mp4"
            // Every other video MIME type, "video/webm" included, is stored under the .mp4
            // extension.
            mime.startsWith("video/") -> "mp4"
            else -> return@runCatching null
        }
        // The stream is opened before clearing, so a URI that cannot be opened leaves the current
        // media in place.
        val input = cr.openInputStream(uri) ?: return@runCatching null
        // Clearing the app slot also removes the legacy unslotted file, which keeps fileOf down to
        // a single match.
        clear(ctx, slot)
        val f = File(dir(ctx), "theme_media_${slot.key}.$ext")
        // A read that fails partway takes its partial file with it, so no cut-off media is kept.
        try { input.use { inp ->
            FileOutputStream(f).use { out ->
                val buf = ByteArray(64 * 1024)
                var total = 0L
                while (true) {
                    val n = inp.read(buf)
                    if (n <= 0) break
                    total += n
                    // With 64 KiB chunks, 1280 full reads reach exactly 80 MiB, and the 1281st
                    // pushes the total over the limit. By then the slot is already cleared, so the
                    // old media is gone too.
                    if (total > MAX_BYTES) {
                        out.close()
                        f.delete()
                        return@runCatching null
                    }
                    out.write(buf, 0, n)
                }
            }
        } } catch (e: Exception) { f.delete(); throw e }
        // A source that yields no bytes leaves no empty file behind.
        if (f.length() == 0L) { f.delete(); return@runCatching null }
        if (ext == "gif") Kind.GIF else Kind.VIDEO
    }.getOrNull()

    /** 直接落盘一份媒体字节。用 mp4/webm 魔数判定；
     *  保存失败/字节不像媒体 → null。 */
    fun saveBytes(ctx: Context, bytes: ByteArray, slot: Slot = Slot.APP): Kind? = runCatching {
        // Requires more than 12 bytes with "ftyp" at offsets 4 to 7; the WebM test compares the
        // first four bytes against a fixed signature.
        val isMp4 = bytes.size > 12 && String(bytes, 4, 4, Charsets.US_ASCII) == "ftyp"
        val isWebm = bytes.size > 4 && bytes[0] == 0x1A.toByte() && bytes[1] == 0x45.toByte() &&
            bytes[2] == 0xDF.toByte() && bytes[3] == 0xA3.toByte()
        // GIF bytes fail both tests, which is why copyTo writes GIFs itself. Because the check
        // comes before clear, rejected bytes leave the slot untouched.
        if (!isMp4 && !isWebm) return@runCatching null
        clear(ctx, slot)
        val f = File(dir(ctx), "theme_media_${slot.key}.${if (isWebm) "webm" else "mp4"}")
        f.outputStream().use { it.write(bytes) }
        if (f.length() == 0L) { f.delete(); return@runCatching null }
        Kind.VIDEO
    }.getOrNull()

    /** 把 [from] 槽位当前媒体复制到 [to]。from 无文件 → null。 */
    fun copyTo(ctx: Context, from: Slot, to: Slot): Kind? = runCatching {
        val src = fileOf(ctx, from) ?: return@runCatching null
        // The whole source is read into memory; save caps files at 80 MB.
        val bytes = src.readBytes()
        if (src.extension.lowercase(Locale.ROOT) == "gif") {
            clear(ctx, to)
            File(dir(ctx), "theme_media_${to.key}.gif").writeBytes(bytes)
            return@runCatching Kind.GIF
        }
        // For video, the destination extension comes from the byte signature, not from the source
        // name, and bytes that match neither signature give null.
        saveBytes(ctx, bytes, to)
    }.getOrNull()

    /** 取该槽位媒体的一张**静态代表帧**。
     *  视频多点取帧、按画面亮度择优。拿不到 → null。 */
    fun stillBitmap(ctx: Context, slot: Slot = Slot.APP, maxSide: Int = 720): Bitmap? {
        val m = current(ctx, slot) ?: return null
        return runCatching {
            when (m.kind) {
                Kind.GIF -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // On API 28 and later, the first frame is decoded with the power-of-two
                        // sample size from sampleSize.
                        ImageDecoder.decodeBitmap(ImageDecoder.createSource(m.file)) { d, _, _ ->
                            d.setTargetSampleSize(sampleSize(m.file, maxSide))
                        }
                    } else BitmapFactory.decodeFile(m.file.path)?.let {
                        // Before API 28, the full image is decoded and then scaled down. For
                        // example, 1440x900 with maxSide 720 gives k=0.5 and a 720x450 result,
                        // while an image whose longer side is at most maxSide is returned
                        // unchanged.
                        val k = maxSide / maxOf(it.width, it.height).toFloat()
                        if (k >= 1f) it else Bitmap.createScaledBitmap(it, (it.width * k).toInt().coerceAtLeast(1), (it.height * k).toInt().coerceAtLeast(1), true)
                    }
                }
                Kind.VIDEO -> MediaMetadataRetriever().use { r ->
                    r.setDataSource(m.file.path)
                    val dur = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                    val frames = if (dur > 0L) {
                        // The duration is in milliseconds and getFrameAtTime takes microseconds.
                        // For a 10 s video this samples at 800_000, 2_500_000, 4_500_000,
                        // 6_500_000 and 8_500_000 µs.
                        listOf(0.08, 0.25, 0.45, 0.65, 0.85).map { (dur * it).toLong() * 1000 }
                    } else listOf(0L, 800_000L, 1_600_000L)
                    // Frames that fail are dropped; if none decode, the result is null.
                    frames.mapNotNull { t -> runCatching { r.getFrameAtTime(t) }.getOrNull() }
                        .maxByOrNull { meanLuma(it) }   // 取平均亮度最高的一帧
                }
            }
        }.getOrNull()
    }

    /**
     * Averages the Rec. 601 luma (299/587/114 per mille) of a 16x16 downscale and ignores alpha,
     * giving 0 to 255. Pure white gives 255, and any failure gives 0.
     */
    fun meanLuma(b: Bitmap): Int = runCatching {
        val w = 16; val h = 16
        val s = Bitmap.createScaledBitmap(b, w, h, true)
        var sum = 0L
        for (y in 0 until h) for (x in 0 until w) {
            val p = s.getPixel(x, y)
            sum += (((p shr 16) and 0xFF) * 299 + ((p shr 8) and 0xFF) * 587 + (p and 0xFF) * 114) / 1000
        }
        (sum / (w * h)).toInt()
    }.getOrDefault(0)

    private fun sampleSize(f: File, maxSide: Int): Int {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.path, o)
        if (o.outWidth <= 0) return 1
        var s = 1
        // Only the width is considered. For width 3000 and maxSide 720, 3000 > 1440 gives s=2,
        // 1500 > 1440 gives s=4, and 750 stops the loop. An unreadable file gives 1.
        while (o.outWidth / s > maxSide * 2) s *= 2
        return s
    }

    data class Media(val kind: Kind, val file: File)
}

/** 绘制用户上传的本地图片（动图循环播放）；视频循环静音播放并以首帧做封面兜底。 */
@Composable
fun UserMediaBackground(media: UserMedia.Media, modifier: Modifier = Modifier) {
    when (media.kind) {
        UserMedia.Kind.GIF -> {
            val ctx = LocalContext.current
            // Loading restarts whenever the path changes, and the value is null until the IO work
            // finishes.
            val drawable by produceState<Drawable?>(initialValue = null, media.file.path) {
                value = withContext(Dispatchers.IO) { runCatching { loadAnimated(media.file, ctx) }.getOrNull() }
            }
            AndroidView(
                modifier = modifier.fillMaxSize(),
                factory = { c ->
                    ImageView(c).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        // Returning false means this listener never consumes a touch.
                        setOnTouchListener { _, _ -> false }
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    }
                },
                update = { v ->
                    if (v.tag != media.file.path) {
                        // The tag records which path the view shows; on a new path, the old
                        // drawable is removed until the new one arrives.
                        v.tag = media.file.path
                        v.setImageDrawable(null)
                    }
                    drawable?.let { if (v.drawable !== it) v.setImageDrawable(it) }
                }
            )
        }
        UserMedia.Kind.VIDEO -> {
            val ctx = LocalContext.current
            // Reset per path, so a new file starts hidden behind its poster.
            var ready by remember(media.file.path) { mutableStateOf(false) }
            val poster by produceState<Bitmap?>(initialValue = null, media.file.path) {
                value = withContext(Dispatchers.IO) { runCatching { frameOf(media.file) }.getOrNull() }
            }
            Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                poster?.let {
                    Image(
                        bitmap = it.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
                AndroidView(
                    modifier = Modifier.fillMaxSize().alpha(if (ready) 1f else 0f),
                    factory = { c ->
                        FillVideoView(c).apply {
                            setOnTouchListener { _, _ -> false }
                            // On prepare, the player loops, mutes both channels, reveals the view
                            // and starts.
                            setOnPreparedListener { mp ->
                                mp.isLooping = true
                                mp.setVolume(0f, 0f)
                                ready = true
                                start()
                            }
                            // Hides the view again and returns true, which marks the error as
                            // handled so VideoView shows no error dialog of its own.
                            setOnErrorListener { _, _, _ -> ready = false; true }
                            setOnInfoListener { _, what, _ ->
                                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) ready = true
                                false
                            }
                        }
                    },
                    update = { v ->
                        if (v.tag != media.file.path) {
                            v.tag = media.file.path
                            ready = false
                            // Only a path change reloads the video, and any exception from
                            // setVideoPath is swallowed.
                            runCatching { v.setVideoPath(media.file.path) }
                        }
                    }
                )
            }
        }
    }
}

/** 离开欣赏时只暂停播放器，不释放。 */
@Composable
fun StopOnLeave(view: VideoView?) {
    // Runs when the view changes or leaves composition. It only pauses the player, so it can be
    // resumed later.
    DisposableEffect(view) {
        onDispose { runCatching { view?.pause() } }
    }
}

/**
 * MediaMetadataRetriever 到 API 29 才是 AutoCloseable；此处的 use 以 release 收尾，各版本都能用。
 */
private inline fun <T> MediaMetadataRetriever.use(block: (MediaMetadataRetriever) -> T): T =
    try { block(this) } finally { release() }

private fun frameOf(f: File): Bitmap? = runCatching {
    MediaMetadataRetriever().use { mmr ->
        mmr.setDataSource(f.path)
        // Takes the sync frame closest to time 0 as the poster.
        mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
    }
}.getOrNull()

private fun loadAnimated(f: File, ctx: Context): Drawable? = runCatching {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // Animated sources are set to repeat forever and started here; static images come back as
        // a plain drawable.
        ImageDecoder.decodeDrawable(ImageDecoder.createSource(f)).also { d ->
            if (d is AnimatedImageDrawable) { d.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE; d.start() }
        }
    } else BitmapDrawable(ctx.resources, BitmapFactory.decodeFile(f.path))
}.getOrNull()
