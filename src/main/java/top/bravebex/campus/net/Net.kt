package top.bravebex.campus.net

import android.content.Context

/**
 * Process-wide holder of the shared [DialTransport].
 */
object Net {
    /**
     * The shared dial transport. Initialized with defaults so the singleton
     * is usable before [init] runs; [init] swaps in one backed by
     * [PrefsRouteStore].
     */
    @Volatile
    var dial: DialTransport = DialTransport()

    /**
     * Wires the transport to persistent route memory. Each call simply
     * replaces the instance.
     */
    fun init(ctx: Context) {
        // Callers holding the earlier transport keep using it; @Volatile makes later reads see
        // this one.
        dial = DialTransport(PrefsRouteStore(ctx))
    }
}
