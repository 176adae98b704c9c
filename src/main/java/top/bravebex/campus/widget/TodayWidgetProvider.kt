/*
 * Renders a home-screen card with today's schedule. Every trigger (update, resize, the pin
 * confirmation, the refresh and tick broadcasts) ends in render, which builds a WidgetModel on an
 * IO coroutine and then builds RemoteViews for each instance on the main thread through views,
 * viewsSized and applyTheme. Layout and background sizes come from each instance's min width and
 * height options, converted to dp or px, and rows, footer, date and week lines drop out as space
 * shrinks. The background is, in order of preference, a frame flipper, a static bitmap, or a solid
 * colour. The shared cachedModel and cachedAtMs let renders within 12 seconds skip the database,
 * and refresh clears them first.
 */
package top.bravebex.campus.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.bravebex.campus.CampusApplication
import top.bravebex.campus.MainActivity
import top.bravebex.campus.R
import top.bravebex.campus.domain.loadToday
import top.bravebex.campus.domain.toPlanNow
import top.bravebex.campus.ui.theme.TextTint
import top.bravebex.campus.ui.theme.UserMedia
import top.bravebex.campus.ui.theme.WidgetFont

/** 桌面小组件：显示今天 / 下一节课。
 *
 *  所有渲染走 [render]：后台协程 + goAsync，不阻塞主线程。外观（配色/透明度/背景）交给
 *  [WidgetThemes]；动态主题用 WidgetFrames 的帧轮播，拿不到帧时降级为静态背景图，
 *  再不行用纯色兜底。 */
class TodayWidgetProvider : AppWidgetProvider() {

    /**
     * Passes no PendingResult, so render's coroutine runs without goAsync; the ticker is started
     * after render has been launched, and any throwable from it is swallowed.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        render(context, appWidgetIds, null)
        // 顺带启动 WidgetTicker；失败不影响渲染。
        try { WidgetTicker.start(context) } catch (_: Throwable) {}
    }

    /**
     * Only the resized instance is redrawn; sizePx reads the options again from the manager rather
     * than using newOptions.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle,
    ) {
        // 大小一变就按新尺寸重排。
        render(context, intArrayOf(appWidgetId), null)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Called first so the standard update and options broadcasts still reach onUpdate and
        // onAppWidgetOptionsChanged.
        super.onReceive(context, intent)
        if (intent.action == ACTION_PINNED) {
            Toast.makeText(context, "小组件已添加到桌面", Toast.LENGTH_SHORT).show()
            // refresh also sends ACTION_REFRESH back to this receiver, so a pin leads to further
            // renders through the branch below.
            refresh(context)
        }
        // REFRESH / TICK：重新渲染所有实例。
        if (intent.action == ACTION_REFRESH || intent.action == ACTION_TICK) {
            val mgr = AppWidgetManager.getInstance(context)
            val all = mgr.getAppWidgetIds(ComponentName(context, TodayWidgetProvider::class.java))
            // goAsync is only taken when render will run, because render's finally block is what
            // finishes the PendingResult.
            if (all.isNotEmpty()) render(context, all, goAsync())
        }
    }

    companion object {
        /**
         * Matched in onReceive; REFRESH is what refresh broadcasts, and TICK is handled exactly
         * like REFRESH.
         */
        const val ACTION_PINNED = "top.bravebex.campus.WIDGET_PINNED"
        const val ACTION_REFRESH = "top.bravebex.campus.WIDGET_REFRESH"
        const val ACTION_TICK = "top.bravebex.campus.WIDGET_TICK"

        // 动态帧轮播的四个图片槽位。
        private val FRAME_IDS = intArrayOf(
            R.id.f0, R.id.f1,
            R.id.f2, R.id.f3,
        )


        /** 既有小组件的桌面 dp 宽×高（取第一个实例的 minWidth/minHeight）；
         *  尚无实例或数值不合理时回落 320×161dp。 */
        fun deskSizeDp(ctx: Context): Pair<Float, Float> {
            val mgr = AppWidgetManager.getInstance(ctx)
            // A failing lookup gives an empty array, so opt is null, w and h become 0 and the
            // range check falls back.
            val ids = try { mgr.getAppWidgetIds(ComponentName(ctx, TodayWidgetProvider::class.java)) } catch (_: Throwable) { intArrayOf() }
            val opt = ids.firstOrNull()?.let { id -> try { mgr.getAppWidgetOptions(id) } catch (_: Throwable) { null } }
            val w = opt?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0) ?: 0
            val h = opt?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0) ?: 0
            // Both sides must be in range or both fall back: 360×170 is kept, but 360×50 returns
            // 320×161.
            return if (w in 100..900 && h in 80..500) w.toFloat() to h.toFloat() else 320f to 161f
        }

        /** 某一实例的像素尺寸（拿不到时用默认 dp），夹在合理范围内。 */
        private fun sizePx(ctx: Context, mgr: AppWidgetManager, id: Int): Pair<Int, Int> {
            val opt = try { mgr.getAppWidgetOptions(id) } catch (_: Throwable) { null }
            val wDp = opt?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, FALLBACK_W_DP) ?: FALLBACK_W_DP
            val hDp = opt?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, FALLBACK_H_DP) ?: FALLBACK_H_DP
            val d = ctx.resources.displayMetrics.density
            // The dp value is clamped before converting and the px value after it: 250×110 dp at
            // density 2.75 gives 687×302 px, while 900 dp at density 3 gives 2700, which is
            // clamped to 1200.
            return (wDp.coerceIn(120, 900) * d).toInt().coerceIn(200, 1200) to
                (hDp.coerceIn(60, 500) * d).toInt().coerceIn(120, 600)
        }

        /** 为所有实例按当前主题预渲动态帧。 */
        fun warmFrames(ctx: Context) {
            val mgr = AppWidgetManager.getInstance(ctx)
            val ids = try { mgr.getAppWidgetIds(ComponentName(ctx, TodayWidgetProvider::class.java)) } catch (_: Throwable) { intArrayOf() }
            if (ids.isEmpty()) return
            // One spec is read for all instances; each instance gets frames at its own pixel size.
            val spec = WidgetThemes.spec(ctx)
            for (id in ids) {
                val (w, h) = sizePx(ctx, mgr, id)
                // A failure for one size is swallowed so the remaining instances are still warmed.
                try { WidgetFrames.forSpec(ctx, spec, w, h) } catch (_: Throwable) {}
            }
        }

        /** 按主题 spec 生成只套了主题（不填内容）的 [RemoteViews]。 */
        internal fun themeViews(ctx: Context, wPx: Int, hPx: Int, specOverride: String? = null): RemoteViews {
            // Uses the same layout choice as viewsSized but sets no text, so only the background
            // and text colours are filled.
            val v = RemoteViews(ctx.packageName, WidgetFont.layoutFor(ctx))
            applyTheme(ctx, v, wPx, hPx, specOverride)
            return v
        }

        /** 按当前主题设背景 + 文字色。 */
        private fun applyTheme(ctx: Context, rv: RemoteViews, wPx: Int, hPx: Int, specOverride: String? = null) {
            // A non-null specOverride replaces the stored theme for this call only.
            val spec = specOverride ?: WidgetThemes.spec(ctx)
            val t = WidgetThemes.of(spec)
            // Any failure reading the transparency leaves the background fully opaque (1f).
            val alpha = runCatching { WidgetThemes.alpha(ctx) }.getOrDefault(1f)
            // 先清掉根布局底色，下面按分支再设。
            rv.setInt(R.id.widget_root, "setBackgroundColor", Color.TRANSPARENT)
            val dynamic = WidgetFrames.isDynamic(spec)
            // 优先用已落盘的帧文件；没有时当场生成位图帧。
            val frames: List<File>? = if (dynamic) WidgetFrames.existingFiles(ctx, spec, wPx, hPx, 1f) else null
            var legacyFrames: List<Bitmap>? = null
            if (dynamic && frames == null) {
                // Bitmaps are built synchronously only when no files exist; if this throws,
                // legacyFrames stays null, useFrames becomes false and the static background below
                // is used.
                try { legacyFrames = WidgetFrames.forSpec(ctx, spec, wPx, hPx, 1f) } catch (_: Throwable) {}
            }
            val useFrames = dynamic && (frames != null || legacyFrames != null)
            // 尚无落盘帧：后台生成，完成后 refresh 上屏。
            if (dynamic && frames == null) {
                try {
                    // The callback re-renders every instance through refresh, so the files
                    // produced here are picked up on a later pass.
                    WidgetFrames.ensureAsync(ctx, spec, wPx, hPx, 1f) {
                        try { refresh(ctx) } catch (_: Throwable) {}
                    }
                } catch (_: Throwable) {}
            }
            if (useFrames) {
                rv.setViewVisibility(R.id.widget_flip, View.VISIBLE)
                rv.setViewVisibility(R.id.widget_bg_img, View.GONE)
                // Files are used only when there are at least as many as the four slots; otherwise
                // the in-memory bitmaps fill the flipper.
                if (frames != null && frames.size >= FRAME_IDS.size) {
                    // 帧文件经 FileProvider 以 URI 传给桌面，并给各桌面应用授读权限。
                    val authority = "${ctx.packageName}.fileprovider"
                    // The launcher renders RemoteViews in its own process and reads the URIs
                    // there, so every package with a HOME activity gets read access. A failed
                    // query leaves the list empty, and the URIs are still set.
                    val launchers = try {
                        val querier = Intent(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_HOME)
                        ctx.packageManager.queryIntentActivities(querier, 0)
                            .map { it.activityInfo.packageName }
                            .distinct()
                    } catch (_: Throwable) {
                        emptyList<String>()
                    }
                    for ((i, slot) in FRAME_IDS.withIndex()) {
                        // The index is capped at the last element. Here there are at least four
                        // files, so each slot gets frames[i]. In the bitmap branch, two bitmaps
                        // fill the slots as 0, 1, 1, 1.
                        val file = frames[i.coerceAtMost(frames.size - 1)]
                        try {
                            val uri: Uri = FileProvider.getUriForFile(ctx, authority, file)
                            for (pkg in launchers) {
                                try { ctx.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) } catch (_: Throwable) {}
                            }
                            rv.setImageViewUri(slot, uri)
                            try {
                                // Transparency is mapped from 0..1 onto 0..255; for example, 0.6
                                // gives 153.
                                rv.setInt(slot, "setImageAlpha", (alpha.coerceIn(0f, 1f) * 255).toInt())
                            } catch (_: Throwable) {}
                            rv.setViewVisibility(slot, View.VISIBLE)
                        } catch (_: Throwable) {
                            // A slot whose URI cannot be built is hidden, and the other slots
                            // still show.
                            rv.setViewVisibility(slot, View.GONE)
                        }
                    }
                } else {
                    // 没有足够的帧文件：直接塞位图。
                    val legacy = legacyFrames!!
                    for ((i, slot) in FRAME_IDS.withIndex()) {
                        val bmp = legacy[i.coerceAtMost(legacy.size - 1)]
                        // Bitmaps carry no image-alpha call, so the fade is baked into each
                        // bitmap.
                        rv.setImageViewBitmap(slot, WidgetArt.fade(bmp, alpha))
                        rv.setViewVisibility(slot, View.VISIBLE)
                    }
                }
                // 按当前时间选当前显示的帧。
                val animMs = (320f / 1f.coerceAtLeast(0.2f)).toLong().coerceAtLeast(60L)
                val count = frames?.size ?: legacyFrames!!.size
                // The starting frame follows the wall clock: at 1,000,000 ms, 1,000,000 / 320 =
                // 3125 and 3125 % 4 = 1. Instances drawn at the same moment therefore start on the
                // same frame.
                val idx = ((System.currentTimeMillis() / animMs) % count).toInt()
                try {
                    rv.setInt(R.id.widget_flip, "setDisplayedChild", idx)
                } catch (_: Throwable) {}
            } else {
                // Reached for static themes, or for dynamic ones where neither files nor bitmaps
                // could be produced.
                rv.setViewVisibility(R.id.widget_flip, View.GONE)
            }
            if (!useFrames) {
                // A null result means no image source worked; the root then gets the theme colour,
                // which opaque raises to alpha 0xF7 unless its alpha is already 240 or more.
                val bg = backgroundBitmapFor(ctx, spec, wPx, hPx)
                if (bg != null) {
                    rv.setViewVisibility(R.id.widget_bg_img, View.VISIBLE)
                    rv.setImageViewBitmap(R.id.widget_bg_img, WidgetArt.fade(bg, alpha))
                } else {
                    rv.setViewVisibility(R.id.widget_bg_img, View.GONE)
                    rv.setInt(R.id.widget_root, "setBackgroundColor", opaque(t.bgColor))
                }
            }
            // The scrim view is hidden in every branch.
            rv.setViewVisibility(R.id.widget_scrim, View.GONE)
            // 文字色按用户选的色调调整。
            val cs = TextTint.currentWidgetArgb()
            // Each text colour goes through TextTint with the theme background and a role index: 0
            // for the head, 1 for the body, 2 for the dim lines.
            val head = TextTint.apply(cs, t.headColor, t.bgColor, 0)
            val body = TextTint.apply(cs, t.bodyColor, t.bgColor, 1)
            val dim = TextTint.apply(cs, t.dimColor, t.bgColor, 2)
            rv.setTextColor(R.id.widget_status, t.accentColor)  // status 不参与调色
            rv.setTextColor(R.id.widget_head, head)
            rv.setTextColor(R.id.widget_date, dim)
            rv.setTextColor(R.id.widget_week, dim)
            rv.setTextColor(R.id.widget_meta, body)
            // Plan rows also get the body colour here; viewsSized recolours them after this call
            // returns.
            rv.setTextColor(R.id.widget_row1, body)
            rv.setTextColor(R.id.widget_row2, body)
            rv.setTextColor(R.id.widget_row3, body)
            rv.setTextColor(R.id.widget_foot, dim)
        }

        /** 背景位图像素上限。 */
        private const val BG_MAX_PX = 90_000

        /** 主题背景位图：用户画面用预烤 still，其次用主题图片，再不行用 WidgetArt 程序化背景；
         *  都拿不到时返回 null（调用方铺纯色）。 */
        internal fun backgroundBitmapFor(ctx: Context, spec: String, wPx: Int, hPx: Int): Bitmap? {
            val t = WidgetThemes.of(spec)
            val density = ctx.resources.displayMetrics.density
            // The target size fits the 90,000-pixel budget. For 687×302 (207,474 px), f =
            // sqrt(90000/207474) ≈ 0.659, which gives 452×198 = 89,496 px.
            val (qw, qh) = fitTo(BG_MAX_PX.toLong(), wPx, hPx)
            // runCatching is inline, so the returns inside exit backgroundBitmapFor directly. Any
            // exception from the user media or theme image falls through to the procedural art.
            runCatching {
                if (UserMedia.parse(spec) != null) {
                    val still = UserMedia.stillBitmap(ctx, UserMedia.Slot.WIDGET)
                    if (still != null) {
                        // Whatever bgBitmap returns is returned, so a null from it gives the solid
                        // colour rather than the procedural art. Both image sources pass the same
                        // pair of scrim values.
                        return bgBitmap(ImgLift.lift(still), qw, qh, density, 0x33000000, 0x66000000)
                    }
                }
                val img = WidgetThemes.imageBitmap(ctx, t)
                if (img != null) {
                    return bgBitmap(img, qw, qh, density, 0x33000000, 0x66000000)
                }
            }
            val art = runCatching {
                // The corner radius comes from the full hPx, not from the reduced qh.
                WidgetArt.background(
                    qw, qh, t.bgColor, t.accentColor, t.light, WidgetArt.radiusFor(hPx, density),
                )
            }.getOrNull()
            // capPixels is applied in case the generated art is larger than the budget; a null
            // still means a solid colour.
            return art?.let { capPixels(it) }
        }

        /** 等比缩到像素数 ≤ px，返回新的宽高。 */
        internal fun fitTo(px: Long, w: Int, h: Int): Pair<Int, Int> {
            // Long arithmetic keeps large sizes from overflowing Int. A zero or negative product,
            // or one within budget, is returned unchanged, and each side is kept at least 1.
            val raw = w.toLong() * h
            if (raw > px && raw > 0L) {
                val f = kotlin.math.sqrt(px.toFloat() / raw)
                return Math.max(1, (w * f).toInt()) to Math.max(1, (h * f).toInt())
            }
            return w to h
        }

        /** 缩放裁切到目标尺寸、限制像素数，再做圆角并叠上下渐暗。 */
        private fun bgBitmap(src: Bitmap, wPx: Int, hPx: Int, density: Float, topAlpha: Int, bottomAlpha: Int): Bitmap? = runCatching {
            // scaleToFill produces a centre crop at the target size, and the pixel cap is enforced
            // a second time on that crop.
            var scaled = scaleToFill(src, wPx, hPx)
            val px = scaled.width.toLong() * scaled.height
            if (px > BG_MAX_PX) {
                val k = kotlin.math.sqrt(BG_MAX_PX.toFloat() / px)
                scaled = Bitmap.createScaledBitmap(
                    scaled,
                    (scaled.width * k).toInt().coerceAtLeast(1),
                    (scaled.height * k).toInt().coerceAtLeast(1),
                    true,
                )
            }
            // The radius is scaled by actual width over target width, so corners keep their
            // on-screen size once the launcher stretches the smaller bitmap.
            val radius = WidgetArt.radiusFor(hPx, density) * (scaled.width.toFloat() / wPx)
            WidgetArt.roundedWithScrim(scaled, radius, topAlpha, bottomAlpha)
        }.getOrNull()

        /** 像素数超过 BG_MAX_PX 时等比缩小。 */
        internal fun capPixels(bmp: Bitmap): Bitmap {
            val px = bmp.width.toLong() * bmp.height
            // For example, 400×300 = 120,000 px gives k = sqrt(0.75) ≈ 0.866, which yields 346×259
            // = 89,614 px.
            if (px <= BG_MAX_PX) return bmp
            val k = kotlin.math.sqrt(BG_MAX_PX.toFloat() / px)
            val w = Math.max(1, (bmp.width * k).toInt())
            val h = Math.max(1, (bmp.height * k).toInt())
            return Bitmap.createScaledBitmap(bmp, w, h, true)
        }

        /** alpha < 240 的颜色压成近乎不透明（alpha 247）。 */
        private fun opaque(argb: Int): Int =
            if (Color.alpha(argb) >= 240) argb
            else Color.argb(0xF7, Color.red(argb), Color.green(argb), Color.blue(argb))

        private fun scaleToFill(src: Bitmap, w: Int, h: Int): Bitmap {
            // Taking the larger of the two ratios makes both sides cover the target. For a
            // 1000×500 source and a 452×198 target, s = 0.452, which gives 452×226, cropped at y =
            // 13 to 452×198.
            val s = maxOf(w.toFloat() / src.width, h.toFloat() / src.height)
            val sw = (src.width * s).toInt().coerceAtLeast(1)
            val sh = (src.height * s).toInt().coerceAtLeast(1)
            // When no resize is needed, the source is reused instead of copied.
            val scaled = if (sw == src.width && sh == src.height) src
                         else Bitmap.createScaledBitmap(src, sw, sh, true)
            val x = ((scaled.width - w) / 2).coerceAtLeast(0)
            val y = ((scaled.height - h) / 2).coerceAtLeast(0)
            // minOf covers rounding, where a scaled side can come out one pixel short of the
            // target.
            return Bitmap.createBitmap(scaled, x, y, minOf(w, scaled.width), minOf(h, scaled.height))
        }

        /** 刷新所有实例：后台先渲染一次，预渲帧后再渲染一次；另发 REFRESH 广播。 */
        fun refresh(ctx: Context) {
            // A refresh follows a change of the data, so the model is read anew.
            cachedModel = null
            // The first render shows data with whatever frames already exist. warmFrames then
            // builds frames at each instance's size, and the second render picks them up.
            CoroutineScope(Dispatchers.IO).launch {
                // 每一步独立 try，单步失败不影响后续。
                try {
                    val mgr = AppWidgetManager.getInstance(ctx)
                    val ids = mgr.getAppWidgetIds(ComponentName(ctx, TodayWidgetProvider::class.java))
                    // The IDs are re-read for each pass, so instances added or removed in between
                    // are handled.
                    if (ids.isNotEmpty()) render(ctx, ids, null)
                } catch (_: Throwable) {}
                try { warmFrames(ctx) } catch (_: Throwable) {}
                // 帧预渲好后再画一次。
                try {
                    val mgr = AppWidgetManager.getInstance(ctx)
                    val ids = mgr.getAppWidgetIds(ComponentName(ctx, TodayWidgetProvider::class.java))
                    if (ids.isNotEmpty()) render(ctx, ids, null)
                } catch (_: Throwable) {}
            }
            // This explicit broadcast reaches onReceive, which renders once more under goAsync.
            val b = Intent(ctx, TodayWidgetProvider::class.java).setAction(ACTION_REFRESH)
            try {
                ctx.sendBroadcast(b)
            } catch (_: Throwable) {}
        }


        /** 最近一次生成的模型；12 秒内复用，不重读数据库；refresh 时作废。 */
        @Volatile private var cachedModel: WidgetModel? = null
        /** [cachedModel] 的生成时间（elapsedRealtime ms）。 */
        @Volatile private var cachedAtMs: Long = 0L

        /** 在 IO 协程里生成模型，切到主线程更新各实例；[pending] 非空时结束后 finish。 */
        internal fun render(ctx: Context, ids: IntArray, pending: BroadcastReceiver.PendingResult?) {
            val app = ctx.applicationContext as? CampusApplication
            // Without the application object there is no database, so a pending broadcast is
            // finished at once rather than left open.
            if (app == null) { pending?.finish(); return }
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val now = SystemClock.elapsedRealtime()
                    val cached = cachedModel
                    // elapsedRealtime is monotonic, so clock changes do not affect the window: a
                    // model built at 100,000 ms is reused at 109,000 ms and rebuilt at 112,000 ms.
                    val model = if (cached != null && now - cachedAtMs < 12_000L) {
                        cached
                    } else {
                        val todayIso = LocalDate.now().toString()
                        // A failure reading plans gives an empty list, so courses still show. A
                        // failure in loadToday goes to the catch below instead.
                        val plansToday = runCatching { app.db.dao().plansOnce(todayIso).map { it.toPlanNow() } }.getOrDefault(emptyList())
                        val m = buildWidgetModel(loadToday(app.db), MAX_ROWS, plansToday)
                        // The cache is written only after a successful build, so a failed read is
                        // retried on the next render.
                        cachedModel = m
                        cachedAtMs = now
                        m
                    }
                    withContext(Dispatchers.Main) {
                        val mgr = AppWidgetManager.getInstance(ctx)
                        // A failure for one instance is logged and the loop continues with the
                        // others.
                        for (id in ids) {
                            try {
                                mgr.updateAppWidget(id, views(ctx, mgr, id, model))
                            } catch (e: Throwable) {
                                Log.w("TodayWidget", "实例 $id 刷新失败", e)
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e("TodayWidget", "刷新失败", e)
                    withContext(Dispatchers.Main) {
                        val mgr = AppWidgetManager.getInstance(ctx)
                        // Every instance gets this fixed card with no rows; the cache is left as
                        // it was.
                        val errorModel = WidgetModel("课表", "", "", "暂时读不出来", "点开 App 看看", emptyList(), "")
                        for (id in ids) mgr.updateAppWidget(id, views(ctx, mgr, id, errorModel))
                    }
                } finally {
                    // The finish comes after the main-thread update has completed, in every path.
                    pending?.finish()
                }
            }
        }

        /** 按实例的实际尺寸生成 RemoteViews。 */
        private fun views(
            ctx: Context,
            mgr: AppWidgetManager,
            widgetId: Int,
            model: WidgetModel,
            specOverride: String? = null,
        ): RemoteViews {
            // w and h are in px, taken per instance from its options or from the fallback size.
            val (wPx, hPx) = sizePx(ctx, mgr, widgetId)
            return viewsSized(ctx, model, wPx, hPx, specOverride)
        }

        /** 填入模型、按尺寸减行/缩字、套主题、点击打开 App。
         *  [specOverride] 非空时用它代替已存的主题。 */
        fun viewsSized(
            ctx: Context,
            model: WidgetModel,
            w: Int,
            h: Int,
            specOverride: String?,
        ): RemoteViews {
            val v = RemoteViews(ctx.packageName, WidgetFont.layoutFor(ctx))
            // The same theme is used for the row colours here and for the plan-row recolouring
            // after applyTheme.
            val t = WidgetThemes.of(specOverride ?: WidgetThemes.spec(ctx))

            v.setTextViewText(R.id.widget_status, model.status)
            v.setTextViewText(R.id.widget_date, model.dateLine)
            v.setTextViewText(R.id.widget_week, model.week)
            v.setTextViewText(R.id.widget_head, model.headline)
            v.setTextViewText(R.id.widget_meta, model.meta)

            val rows = intArrayOf(R.id.widget_row1, R.id.widget_row2, R.id.widget_row3)
            // The three row views are always visited; slots beyond the model's rows are hidden.
            for (i in 0 until MAX_ROWS) {
                val row = model.rows.getOrNull(i)
                if (row == null) v.setViewVisibility(rows[i], View.GONE)
                else {
                    v.setViewVisibility(rows[i], View.VISIBLE)
                    val line = buildString {
                        if (row.kind == WidgetRow.KIND_PLAN) append("日程 · ")
                        append(row.time).append("\u3000").append(row.name)
                        if (row.room.isNotBlank()) append(" · ").append(row.room)
                    }
                    v.setTextViewText(rows[i], line)
                    // 日程用主题强调色，课程用正文色。
                    v.setTextColor(rows[i], if (row.kind == WidgetRow.KIND_PLAN) t.accentColor else t.bodyColor)
                }
            }
            v.setTextViewText(R.id.widget_foot, model.footer)

            // —— 按尺寸自适应：窄 → 精简，矮 → 减行 ——
            val density = ctx.resources.displayMetrics.density
            // At 522 px height and density 2.75 this is about 190 dp; usable height is 172, so two
            // rows are kept and the footer (≥132) shows.
            val hDp = h / density
            val wDp = w / density
            val keep = rowsFor(usableHDp(hDp))
            // Rows the model supplied are hidden too when the height cannot hold them.
            for (i in keep until rows.size) v.setViewVisibility(rows[i], View.GONE)
            // With no rows visible, the divider and meta line would stand alone, so they are
            // hidden too.
            // Each line is set visible again when it fits, since a launcher re-applies these views
            // onto the card it already shows.
            v.setViewVisibility(R.id.widget_divider, if (keep == 0) View.GONE else View.VISIBLE)
            v.setViewVisibility(R.id.widget_meta, if (keep == 0) View.GONE else View.VISIBLE)
            // The divider is also hidden when the model has no rows, even if the height would
            // allow some.
            if (model.rows.isEmpty()) v.setViewVisibility(R.id.widget_divider, View.GONE)
            // 太矮时隐藏页脚。
            v.setViewVisibility(R.id.widget_foot, if (usableHDp(hDp) < 132) View.GONE else View.VISIBLE)
            // At 200 dp wide, the week line is hidden (<230), the date stays (≥195), and isNarrow
            // applies (<210).
            v.setViewVisibility(R.id.widget_week, if (wDp < 230) View.GONE else View.VISIBLE)
            v.setViewVisibility(R.id.widget_date, if (wDp < 195) View.GONE else View.VISIBLE)
            // Narrow mode shrinks the head, status and row text and sets tighter padding on the
            // content container.
            if (isNarrow(wDp)) {
                v.setTextViewTextSize(R.id.widget_head, android.util.TypedValue.COMPLEX_UNIT_SP, 16f)
                v.setTextViewTextSize(R.id.widget_status, android.util.TypedValue.COMPLEX_UNIT_SP, 10.5f)
                v.setTextViewTextSize(R.id.widget_row1, android.util.TypedValue.COMPLEX_UNIT_SP, 10.5f)
                v.setTextViewTextSize(R.id.widget_row2, android.util.TypedValue.COMPLEX_UNIT_SP, 10.5f)
                v.setTextViewTextSize(R.id.widget_row3, android.util.TypedValue.COMPLEX_UNIT_SP, 10.5f)
                v.setViewPadding(R.id.widget_content, (12 * density).toInt(), (10 * density).toInt(), (12 * density).toInt(), (9 * density).toInt())
            }

            // Applied after the content so the theme's text colours and background are set last;
            // only the plan rows take their accent again after it.
            applyTheme(ctx, v, w, h, specOverride)
            // applyTheme has just given every row the body colour, so plan rows get the accent
            // again. take(MAX_ROWS) keeps i within the three row IDs.
            model.rows.take(MAX_ROWS).forEachIndexed { i, row -> if (row.kind == WidgetRow.KIND_PLAN) v.setTextColor(rows[i], t.accentColor) }

            // Request code 0 with FLAG_UPDATE_CURRENT means all instances share one PendingIntent.
            // FLAG_IMMUTABLE sets the mutability that newer Android versions require.
            val launch = PendingIntent.getActivity(
                ctx, 0,
                Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            v.setOnClickPendingIntent(R.id.widget_root, launch)
            return v
        }

        /**
         * This must equal the number of row IDs in viewsSized, which indexes rows[i] up to this
         * count.
         */
        private const val MAX_ROWS = 3
        /**
         * Subtracted by usableHDp before both the row count and the footer test.
         */
        const val HEIGHT_SAFETY_DP = 18f  // 高度安全余量
        /** 拿不到尺寸时的默认 dp。 */
        private const val FALLBACK_W_DP = 250
        /**
         * sizePx uses these when an option is missing, so an unknown instance is laid out as
         * 250×110 dp.
         */
        private const val FALLBACK_H_DP = 110
        /**
         * Below 210 dp, viewsSized switches to smaller text and padding.
         */
        fun isNarrow(wDp: Float) = wDp < 210

        /** 根据扣掉安全余量后的可用高度算显示几行。 */
        fun rowsFor(hDp: Float): Int = when {
            // Thresholds apply to usable height, so raw heights of 194, 164 and 144 dp are needed
            // for 3, 2 and 1 rows; 150 usable gives 2.
            hDp >= 176 -> 3
            hDp >= 146 -> 2
            hDp >= 126 -> 1
            else -> 0
        }

        /** 扣掉安全余量后的可用高度。 */
        fun usableHDp(hDp: Float): Float = hDp - HEIGHT_SAFETY_DP
    }
}
