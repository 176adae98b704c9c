package top.bravebex.campus.ui.plan

import top.bravebex.campus.data.local.PlanEvent

// Maps a lazy list index to the key of the item at that index.
class ItemKey(val key: (Any?) -> Any?, val items: List<PlanEvent>) : (Int) -> Any? {
    /**
     * idx must lie within items, or the list access throws.
     */
    override fun invoke(idx: Int): Any? = key(items[idx])
}
