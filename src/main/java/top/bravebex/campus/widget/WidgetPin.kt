/*
 * Asks the launcher to pin the widget and reports how many instances are already placed. Every
 * system call is wrapped so that failures return false or 0. requestPin first checks supported,
 * then sends a broadcast PendingIntent that the provider receives once pinning succeeds. Helpers
 * for Xiaomi-family devices detect the manufacturer and open the security center's permission
 * editor.
 */
package top.bravebex.campus.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * 从 APP 内把 [TodayWidgetProvider] 挂件请求固定到桌面。
 *
 * 系统 API 调用均包 try/catch，机型/OEM 不支持或出错时返回 false / 0。
 * 固定成功后系统向 [TodayWidgetProvider] 发送 "top.bravebex.campus.WIDGET_PINNED" 广播。
 */
object WidgetPin {

    fun component(ctx: Context): ComponentName = ComponentName(ctx, TodayWidgetProvider::class.java)

    /** 当前已固定到桌面的 widget 数量（>0 视为已存在）；系统不支持 / 异常返 0。 */
    fun placedCount(ctx: Context): Int = try {
        // Counts every placed instance of this provider.
        AppWidgetManager.getInstance(ctx).getAppWidgetIds(component(ctx)).size
    } catch (_: Throwable) {
        0
    }

    /** 系统是否支持 APP 内请求固定；API<26 或异常返 false。 */
    fun supported(ctx: Context): Boolean = try {
        AppWidgetManager.getInstance(ctx).isRequestPinAppWidgetSupported
    } catch (_: Throwable) {
        false
    }

    /**
     * 请求固定到桌面。返回系统是否接受了请求；不支持或异常返 false。
     */
    fun requestPin(ctx: Context): Boolean {
        if (!supported(ctx)) return false
        return try {
            // Request code 1 together with FLAG_UPDATE_CURRENT reuses the same PendingIntent on
            // each request. FLAG_IMMUTABLE is required on newer Android versions.
            val callback = PendingIntent.getBroadcast(
                ctx,
                1,
                Intent(ctx, TodayWidgetProvider::class.java)
                    .setAction(TodayWidgetProvider.ACTION_PINNED),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // Passes no extras. The result only means the launcher accepted the request, not that
            // the user pinned the widget.
            AppWidgetManager.getInstance(ctx).requestPinAppWidget(component(ctx), null, callback)
        } catch (_: Throwable) {
            false
        }
    }

    // ── 快捷方式权限：仅小米/红米/POCO 有对应的权限页 ─────────────────────────────

    /** 当前是否小米/红米/POCO；其它 ROM 为 false。 */
    fun needsShortcutPermission(): Boolean {
        // Uses a case-insensitive substring match on the manufacturer name.
        val m = Build.MANUFACTURER.lowercase()
        return m.contains("xiaomi") || m.contains("redmi") || m.contains("poco")
    }

    /**
     * 打开小米系的应用权限编辑页（含「桌面快捷方式」权限）。
     * 非小米/异常返 false。
     */
    fun openShortcutPermission(ctx: Context): Boolean {
        val m = Build.MANUFACTURER.lowercase()
        if (!(m.contains("xiaomi") || m.contains("redmi") || m.contains("poco"))) return false
        return try {
            val i = Intent("miui.intent.action.APP_PERM_EDITOR").apply {
                setClassName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.permissions.PermissionsEditorActivity",
                )
                putExtra("extra_pkgname", ctx.packageName)
                // NEW_TASK lets startActivity work from a non-Activity context such as the
                // application context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // If the security-center activity is missing, this throws, and the method returns
            // false.
            ctx.startActivity(i)
            true
        } catch (_: Throwable) {
            false
        }
    }
}
