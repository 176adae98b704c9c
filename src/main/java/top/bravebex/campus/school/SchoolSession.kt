/*
 * Keeps per-school consent flags, "remember" and "asked", in private SharedPreferences. Turning
 * off or forgetting a school also clears its cookies and web storage.
 */
package top.bravebex.campus.school

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebStorage

object SchoolSession {
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("school_session_consent", Context.MODE_PRIVATE)

    fun remembered(ctx: Context, profile: SchoolProfile = SchoolRegistry.cupk): Boolean =
        prefs(ctx).getBoolean("remember_${profile.id}", profile.id == SchoolRegistry.cupk.id && prefs(ctx).getBoolean("remember", false))

    fun setRemembered(ctx: Context, enabled: Boolean, profile: SchoolProfile = SchoolRegistry.cupk) {
        // commit writes synchronously, so the flag is on disk before forget runs.
        prefs(ctx).edit().putBoolean("remember_${profile.id}", enabled).commit()
        if (!enabled) forget(ctx, profile)
    }

    fun forget(ctx: Context, profile: SchoolProfile = SchoolRegistry.cupk) {
        prefs(ctx).edit().putBoolean("remember_${profile.id}", false).also {
            // Removing the unscoped flag stops the fallback in remembered from turning consent
            // back on.
            if (profile.id == SchoolRegistry.cupk.id) it.remove("remember")
        }.commit()
        SchoolCookie.clear(profile.host)
        // Deletes the web storage that was saved for the school's origin.
        WebStorage.getInstance().deleteOrigin(profile.origin)
    }

    fun asked(ctx: Context, profile: SchoolProfile = SchoolRegistry.cupk) =
        prefs(ctx).getBoolean("asked_${profile.id}", false)
    fun markAsked(ctx: Context, profile: SchoolProfile = SchoolRegistry.cupk) {
        prefs(ctx).edit().putBoolean("asked_${profile.id}", true).commit()
    }

    /**
     * Writes cookies held in memory to persistent storage.
     */
    fun flush() = CookieManager.getInstance().flush()
}
