/*
 * Resolves the home-screen widget's look from a stored spec string: fixed color presets,
 * bundled-image themes, an hour-of-day theme, hue-based custom themes and a user picture. Settings
 * methods persist the spec, alpha and speed in one private SharedPreferences file, and `of` turns
 * a spec back into a `WidgetTheme` at render time. Image themes go through `imageBitmap`, which
 * decodes, passes the picture through `ImgLift.lift` and downscales it. The user picture is
 * written by `saveUserImage` to one fixed file in app storage and read back by the same path
 * helper.
 */
package top.bravebex.campus.widget

import android.content.Context
import android.graphics.Bitmap
import top.bravebex.campus.R
import top.bravebex.campus.ui.theme.UserMedia
import java.io.File

/**
 * 桌面小组件主题：纯色预设、图片主题、按时段变化的动态主题、自定义色相和用户自己的图。
 * 选中的 spec 存在 SharedPreferences 里，渲染时再由 [of] 解析成主题。
 */
object WidgetThemes {

    private const val FILE = "campus_widget"
    private const val K_THEME = "theme"
    private const val K_ALPHA = "alpha"
    private const val K_SPEED = "play_speed"
    private const val K_HD = "hd_frames"
    /**
     * One fixed name, so each successful save overwrites the previous user picture.
     */
    private const val USER_FILE = "widget_theme.jpg"

    const val DEFAULT = "default"

    /** 存进设置里的特殊 spec：按时段变色 / 用户自己的图，渲染时现场解析。 */
    const val DYNAMIC_SPEC = "dyn"
    const val USER_IMAGE_SPEC = "user"

    /**
     * Text colors shared by all bundled image themes and the user-image theme.
     */
    private const val IMG_HEAD = -724486
    private const val IMG_BODY = -2501656
    private const val IMG_DIM  = -4870453
    val presets = listOf(
        WidgetTheme("default", "默认深紫", bgColor = -150271728, accentColor = -6263809),
        WidgetTheme("black", "纯黑", bgColor = -234881024, accentColor = -6263809),
        WidgetTheme("navy", "深蓝", bgColor = -150071770, accentColor = -11541552),
        WidgetTheme("plum", "梅紫", bgColor = -149286876, accentColor = -4158465),
        WidgetTheme("forest", "墨绿", bgColor = -150201836, accentColor = -11019894),
        WidgetTheme("sand", "暖沙", bgColor = -148956909, accentColor = -19372),
        // 浅色底，文字用深色
        WidgetTheme("light", "浅色", bgColor = -134744325, light = true, headColor = -15067610, bodyColor = -11910048, dimColor = -9541752, accentColor = -9623335),
        WidgetTheme("glass", "半透明", bgColor = 1711999248, accentColor = -6263809),
    )

    /** 自带图片的主题，背景取自 drawable 资源。 */
    val imageThemes = listOf(
        WidgetTheme("img_aurora", "海边", headColor = IMG_HEAD, bodyColor = IMG_BODY, dimColor = IMG_DIM, accentColor = -7673386, imageRes = R.drawable.widget_art_aurora),
        WidgetTheme("img_dune", "红叶", headColor = IMG_HEAD, bodyColor = IMG_BODY, dimColor = IMG_DIM, accentColor = -13942, imageRes = R.drawable.widget_art_dune),
        WidgetTheme("img_night", "夕照", headColor = IMG_HEAD, bodyColor = IMG_BODY, dimColor = IMG_DIM, accentColor = -6571777, imageRes = R.drawable.widget_art_night),
        WidgetTheme("img_mint", "神社", headColor = IMG_HEAD, bodyColor = IMG_BODY, dimColor = IMG_DIM, accentColor = -6559804, imageRes = R.drawable.widget_art_mint),
    )

    /**
     * A missing key or a stored null falls back to `DEFAULT`, which `of` resolves to the first
     * preset by id.
     */
    fun spec(ctx: Context): String = prefs(ctx).getString(K_THEME, DEFAULT) ?: DEFAULT

    fun set(ctx: Context, spec: String) {
        prefs(ctx).edit().putString(K_THEME, spec).apply()
    }

    /** 保存新主题，清掉帧缓存并立即刷新小组件。 */
    fun applyNow(ctx: Context, spec: String) {
        set(ctx, spec)
        // The spec is written first so the refresh that follows renders with the new theme.
        WidgetFrames.clear()
        TodayWidgetProvider.refresh(ctx)
    }

    fun hasUserImage(ctx: Context): Boolean = userImageFile(ctx).exists()

    /** 透明度，限制在 0.35~1，默认 1。 */
    fun alpha(ctx: Context): Float = prefs(ctx).getFloat(K_ALPHA, 1f).coerceIn(0.35f, 1f)
    /**
     * Clamped on write and again on read, so a stored 0.2 comes back as 0.35.
     */
    fun setAlpha(ctx: Context, v: Float) {
        prefs(ctx).edit().putFloat(K_ALPHA, v.coerceIn(0.35f, 1f)).apply()
    }

    /** 播放速度，0.35×~3×，默认 1。 */
    fun speed(ctx: Context): Float = prefs(ctx).getFloat(K_SPEED, 1f).coerceIn(0.35f, 3f)
    fun setSpeed(ctx: Context, v: Float) {
        prefs(ctx).edit().putFloat(K_SPEED, v.coerceIn(0.35f, 3f)).apply()
    }

    /** 应用一个主题：图片主题读不出图时返回错误提示且不保存，成功返回 null。*/
    fun apply(ctx: Context, spec: String): String? {
        val th = of(spec)
        // The decoded bitmap is only a readability check and is discarded; themes without an image
        // skip the check and are always saved.
        if (th.hasImage && imageBitmap(ctx, th) == null) return "这张图读不出来，换一张再试"
        set(ctx, spec)
        return null
    }

    /** 用户图的大小和尺寸说明，只读图头不解码像素。 */
    fun userImageInfo(ctx: Context): String {
        val f = userImageFile(ctx)
        if (!f.isFile) return "我的图：文件不存在"
        if (f.length() == 0L) return "我的图：文件是空的"
        val opt = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        android.graphics.BitmapFactory.decodeFile(f.absolutePath, opt)
        // With bounds-only decoding a failed read leaves the width non-positive; the size uses
        // integer division, so 1536 bytes shows as 1KB.
        return if (opt.outWidth > 0)
            "我的图：${f.length() / 1024}KB ${opt.outWidth}×${opt.outHeight}"
        else "我的图：${f.length() / 1024}KB，解不出来"
    }

    fun userImageFile(ctx: Context): File = File(ctx.filesDir, USER_FILE)

    /**
     * 把用户图存成 JPEG，按 1200/800/600 宽度和递减的质量依次尝试，
     * 写出后能读出尺寸才算成功；全部失败就删掉文件并返回 false。
     */
    fun saveUserImage(ctx: Context, src: Bitmap): Boolean {
        val base = ImgLift.lift(src)
        for ((w, q) in listOf(1200f to 88, 800f to 80, 600f to 75)) {
            val ok = runCatching {
                // Example: a 3000px-wide picture at the 1200 step gives k 0.4 and a 1200px-wide
                // result; a 900px-wide one gives k 1 and is written unscaled at that step and the
                // 1200 step.
                val k = (w / base.width).coerceAtMost(1f)
                val dst = if (k < 1f) Bitmap.createScaledBitmap(
                    base, (base.width * k).toInt(), (base.height * k).toInt(), true) else base
                val f = userImageFile(ctx)
                f.outputStream().use { dst.compress(Bitmap.CompressFormat.JPEG, q, it) }
                // 写完再读一次图头，确认文件可用
                val chk = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
                android.graphics.BitmapFactory.decodeFile(f.absolutePath, chk)
                // A file under 1KB counts as a failure even when its header decodes.
                f.length() > 1024 && chk.outWidth > 0
            }.getOrDefault(false)
            if (ok) return true
        }
        // Removes whatever the last attempt left, so `hasUserImage` reports false after a failed
        // save.
        runCatching { userImageFile(ctx).delete() }
        return false
    }

    /** 按当前时段取色。 */
    fun dynamic(hour: Int = java.util.Calendar.getInstance()
        .get(java.util.Calendar.HOUR_OF_DAY)): WidgetTheme = when (hour) {
        in 5..7 -> WidgetTheme(DYNAMIC_SPEC, "清晨", bgColor = -150335972, accentColor = -6441217)
        in 8..10 -> WidgetTheme(DYNAMIC_SPEC, "上午", bgColor = -150334952, accentColor = -9444398)
        in 11..13 -> WidgetTheme(DYNAMIC_SPEC, "正午", bgColor = -150269930, accentColor = -8402689)
        in 14..16 -> WidgetTheme(DYNAMIC_SPEC, "午后", bgColor = -149680112, accentColor = -18325)
        in 17..18 -> WidgetTheme(DYNAMIC_SPEC, "黄昏", bgColor = -149418474, accentColor = -29077)
        in 19..22 -> WidgetTheme(DYNAMIC_SPEC, "夜", bgColor = -150271725, accentColor = -6263809)
        else -> WidgetTheme(DYNAMIC_SPEC, "深夜", bgColor = -150665975, accentColor = -8623128)
    }

    /** 持久 spec → 主题。未知 spec 回落到第一个预设。 */
    fun of(spec: String): WidgetTheme = when {
        // The exact special specs are matched before the wallpaper parse and the prefix check, so
        // they never reach the preset lookup.
        spec == DYNAMIC_SPEC -> dynamic()
        spec == USER_IMAGE_SPEC -> WidgetTheme(
            "user", "自己的图片",
            headColor = IMG_HEAD, bodyColor = IMG_BODY, dimColor = IMG_DIM, userImage = true)
        // 动态壁纸 spec：静态部分用图片主题的配色
        WallDyn.parse(spec) != null ->
            imageThemes.firstOrNull { it.id == "img_aurora" } ?: imageThemes.first()
        spec.startsWith("diy:") -> {
            // Example: "diy:210:0" gives hue 210 and dark false; "diy:210:1" gives dark true. The
            // flag is true only when the text after the last colon is exactly "1", so "diy:210"
            // also comes out light, and an unparsable hue becomes 0.
            val hue = spec.removePrefix("diy:").substringBefore(":").toFloatOrNull() ?: 0f
            diy(hue, spec.substringAfterLast(":", "1") == "1")
        }
        else -> presets.firstOrNull { it.id == spec }
            ?: imageThemes.firstOrNull { it.id == spec }
            ?: presets.first()
    }

    /** 由色相生成自定义主题，[dark] 决定深色或浅色底。 */
    fun diy(hue: Float, dark: Boolean = true): WidgetTheme {
        // Wraps any hue into 0 until 360: -30 becomes 330 and 400 becomes 40.
        val h = ((hue % 360f) + 360f) % 360f
        return if (dark) WidgetTheme(
            id = "diy", name = "自定义",
            bgColor = hsv(h, 0.30f, 0.13f) or 0xF7000000.toInt(),
            headColor = -1382412,
            bodyColor = -5988931,
            dimColor = -9475959,
            accentColor = hsv(h, 0.55f, 0.96f),
        ) else WidgetTheme(
            id = "diy", name = "自定义",
            bgColor = hsv(h, 0.10f, 0.97f) or 0xF7000000.toInt(),
            light = true,
            headColor = -15067610,
            bodyColor = -11910048,
            dimColor = -9541752,
            accentColor = hsv(h, 0.62f, 0.55f),
        )
    }

    /**
     * 读出主题的背景图并缩到不超过 [targetPx] 宽；无图主题或读取失败返回 null。
     */
    fun imageBitmap(ctx: Context, th: WidgetTheme, targetPx: Int = 720): Bitmap? {
        if (!th.hasImage) return null
        return runCatching {
            val src = if (th.userImage) {
                val f = userImageFile(ctx)
                // A zero-length file is not decoded and goes straight to the fallbacks below.
                val base = if (f.isFile && f.length() > 0) android.graphics.BitmapFactory.decodeFile(f.absolutePath) else null
                // 没有单独存过小组件图时，借用小组件或应用的背景图
                base ?: (UserMedia.stillBitmap(ctx, UserMedia.Slot.WIDGET)
                    ?: UserMedia.stillBitmap(ctx, UserMedia.Slot.APP))
            } else {
                android.graphics.BitmapFactory.decodeResource(ctx.resources, th.imageRes)
            } ?: return null
            val lifted = ImgLift.lift(src)
            // Example: a 1080px-wide source with the default 720 gives k about 0.667 and a
            // 720px-wide copy; narrower sources are returned as lifted, never enlarged.
            val k = (targetPx.toFloat() / lifted.width).coerceAtMost(1f)
            if (k >= 1f) lifted
            else Bitmap.createScaledBitmap(lifted, (lifted.width * k).toInt(), (lifted.height * k).toInt(), true)
        }.getOrNull()
    }

    private fun hsv(h: Float, s: Float, v: Float): Int =
        android.graphics.Color.HSVToColor(floatArrayOf(h, s, v))

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
}
