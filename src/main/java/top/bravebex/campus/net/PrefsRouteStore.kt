/*
 * Persists one no-SNI Boolean per host in a private preferences file, and hosts that were never
 * stored read back as null.
 */
package top.bravebex.campus.net

import android.content.Context
import android.content.SharedPreferences

/**
 * RouteStore 的 SharedPreferences 实现
 * 存储格式：no_sni:v2:{host} = Boolean
 */
class PrefsRouteStore(ctx: Context) : RouteStore {
    private val sp: SharedPreferences = ctx.applicationContext.getSharedPreferences("net_route", Context.MODE_PRIVATE)

    private companion object {
        const val KEY = "no_sni:v2:"
    }

    override fun get(host: String): Boolean? {
        // The contains check keeps an unknown host apart from a stored false, so the default true
        // is never returned.
        return if (sp.contains(KEY + host)) sp.getBoolean(KEY + host, true) else null
    }

    override fun put(host: String, noSni: Boolean) {
        sp.edit().putBoolean(KEY + host, noSni).apply()
    }
}
