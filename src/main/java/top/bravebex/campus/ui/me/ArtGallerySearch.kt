/*
 * Fetches one page of live art search results, passing in the current filter and sort states.
 */
package top.bravebex.campus.ui.me

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import top.bravebex.campus.widget.ArtRepo
import top.bravebex.campus.widget.LivePage

internal suspend fun searchArtPage(
    q: String,
    orientKey: String,
    pageLimit: Int,
    page: MutableIntState,
    animOnly: MutableState<Boolean>,
    sort: MutableState<String>,
): LivePage {
    // Requests page.intValue + 1 (0 gives 1) and leaves page itself unchanged.
    return ArtRepo.searchLive(
        q,
        page.intValue + 1,
        orientKey,
        pageLimit,
        animOnly.value,
        sort.value
    )
}
