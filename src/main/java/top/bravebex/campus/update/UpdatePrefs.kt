package top.bravebex.campus.update

import android.content.Context
import kotlinx.serialization.json.Json

/** 更新相关的本机记录：最近发现的新版本（「我的」里的提示）、跳过的版本、下载到一半的进度。 */
object UpdatePrefs {
    private const val PREF = "update_prefs"
    private const val K_CODE = "available_code"
    private const val K_NAME = "available_name"
    private const val K_SKIPPED = "skipped_code"
    private const val K_PART = "part"

    private fun sp(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun availableCode(ctx: Context): Int = sp(ctx).getInt(K_CODE, 0)

    fun availableName(ctx: Context): String? = sp(ctx).getString(K_NAME, null)

    fun setAvailable(ctx: Context, m: UpdateManifest) {
        sp(ctx).edit().putInt(K_CODE, m.versionCode).putString(K_NAME, m.versionName).apply()
    }

    fun skipped(ctx: Context): Int = sp(ctx).getInt(K_SKIPPED, 0)

    fun skip(ctx: Context, versionCode: Int) {
        sp(ctx).edit().putInt(K_SKIPPED, versionCode).apply()
    }

    /** 断点：读不懂按没有。 */
    fun part(ctx: Context): PartMeta? =
        sp(ctx).getString(K_PART, null)?.let { runCatching { Json.decodeFromString(PartMeta.serializer(), it) }.getOrNull() }

    fun savePart(ctx: Context, p: PartMeta?) {
        val e = sp(ctx).edit()
        if (p == null) e.remove(K_PART) else e.putString(K_PART, Json.encodeToString(PartMeta.serializer(), p))
        e.commit()
    }
}
