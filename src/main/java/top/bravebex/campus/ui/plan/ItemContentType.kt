package top.bravebex.campus.ui.plan

import top.bravebex.campus.data.local.PlanEvent

// Maps a lazy list index to the content type of the item at that index.
class ItemContentType(val contentType: (Any?) -> Any?, val items: List<PlanEvent>) : (Int) -> Any? {
    /**
     * idx must lie within items, or the list access throws.
     */
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
