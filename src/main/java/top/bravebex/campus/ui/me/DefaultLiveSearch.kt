/*
 * Fetches the first page of live search results with an empty query and the current sort, passing
 * true where liveSearch passes its animated-only toggle.
 */
package top.bravebex.campus.ui.me

import androidx.compose.runtime.MutableState

import top.bravebex.campus.widget.ArtRepo
import top.bravebex.campus.widget.LivePage

private fun defaultLiveSearch(
    orientKey: String,
    pageLimit: Int,
    sort: MutableState<String>,
): LivePage =
    ArtRepo.searchLive(
        "",
        1,
        orientKey,
        pageLimit,
        true,
        sort.value,
    )
