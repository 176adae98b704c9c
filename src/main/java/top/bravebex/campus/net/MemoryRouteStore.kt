package top.bravebex.campus.net

/**
 * In-memory [RouteStore] backed by a plain map, keyed by hostname.
 */
class MemoryRouteStore : RouteStore {
    private val noSniByHost = mutableMapOf<String, Boolean>()

    /**
     * Null means the host was never stored; a later put overwrites it.
     */
    override fun get(host: String): Boolean? = noSniByHost[host]

    override fun put(host: String, noSni: Boolean) {
        noSniByHost[host] = noSni
    }
}
