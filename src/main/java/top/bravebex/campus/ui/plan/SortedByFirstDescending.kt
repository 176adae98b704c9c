package top.bravebex.campus.ui.plan

import top.bravebex.campus.data.local.PlanEvent

// Orders pairs by their first component in descending order.
class SortedByFirstDescending : Comparator<Pair<String, List<PlanEvent>>> {
    override fun compare(a: Pair<String, List<PlanEvent>>, b: Pair<String, List<PlanEvent>>): Int {
        // Swapped arguments reverse natural String order, so "b" sorts before "a".
        return compareValues(b.first, a.first)
    }
}
