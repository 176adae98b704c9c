/*
 * Fetches the first page of live search results for a query, using the current animated-only
 * toggle and sort.
 */
package top.bravebex.campus.ui.me

import androidx.compose.runtime.MutableState

import top.bravebex.campus.widget.ArtRepo
import top.bravebex.campus.widget.LivePage

private fun liveSearch(
    q: String,
    orientKey: String,
    pageLimit: Int,
    animOnly: MutableState<Boolean>,
    sort: MutableState<String>,
): LivePage =
    ArtRepo.searchLive(
        q,
        1,
        orientKey,
        pageLimit,
        animOnly.value,
        sort.value,
    )
