package top.bravebex.campus.ui.theme

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File

/** App 背景用的照片：存一份 JPEG 副本；返回的戳写进背景 spec（`photo:<戳>`），换图时让缓存失效。 */
object BackgroundPhoto {
    private const val MAX_SIDE = 2048

    fun file(ctx: Context) = File(File(ctx.filesDir, "appearance").apply { mkdirs() }, "background_photo.jpg")

    fun save(ctx: Context, uri: Uri): Long? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample *= 2
        val bmp = ctx.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return null
        saveBitmap(ctx, bmp)
    }.getOrNull()

    fun saveBitmap(ctx: Context, bmp: Bitmap): Long? = runCatching {
        val ok = file(ctx).outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        if (ok) System.currentTimeMillis() else null
    }.getOrNull()

    fun clear(ctx: Context) {
        file(ctx).delete()
    }

    fun load(ctx: Context): Bitmap? = file(ctx).takeIf { it.exists() }?.let { BitmapFactory.decodeFile(it.path) }
}
