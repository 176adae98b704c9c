/*
 * Holds recently used art lists by string key behind one lock.
 */
package top.bravebex.campus.ui.me

import top.bravebex.campus.widget.ArtItem

/** 按 key 缓存作品列表的内存缓存（进程内，进程被杀就没）。
 *  空列表不存；LRU 上限防涨大。 */
internal object ArtMemo {
    /**
     * Access order is on, so get also refreshes an entry, and adding a 13th entry evicts the least
     * recently used one.
     */
    private val map = object : LinkedHashMap<String, List<ArtItem>>(8, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<ArtItem>>?): Boolean = size > 12
    }

    fun get(k: String): List<ArtItem>? = synchronized(map) { map[k] }
    fun put(k: String, v: List<ArtItem>) { if (v.isNotEmpty()) synchronized(map) { map[k] = v } }
    fun clear() { synchronized(map) { map.clear() } }
}
