package top.bravebex.campus.ui.me

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.bravebex.campus.ui.theme.C
import top.bravebex.campus.widget.ArtItem

// Loads the next page and appends the items that are new and match the orientation.
private fun loadMore(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    query: MutableState<String>,
    orientKey: String,
    pageLimit: Int,
    page: MutableIntState,
    animOnly: MutableState<Boolean>,
    sort: MutableState<String>,
    live: MutableState<List<ArtItem>>,
) {
    // Skips the call while a refresh or another page load runs, so two loads never overlap, and
    // stops once the last page has been reached.
    if (refreshing.value || loadingMore.value || !hasMore.value) return
    loadingMore.value = true
    scope.launch {
        val trimmedQuery = query.value.trim()
        runCatching {
            withContext(Dispatchers.IO) {
                fetchPage(trimmedQuery, orientKey, pageLimit, page, animOnly, sort)
            }
        }.onSuccess { r ->
            val have = live.value.mapTo(HashSet()) { it.id }
            // Drops ids already shown and items of other orientations, so a page can add fewer
            // than pageLimit items, or none.
            live.value = live.value + r.items.filter { it.id !in have && it.ofOrient(orientKey) }
            // Advances only after a successful fetch.
            page.intValue += 1
            hasMore.value = r.hasMore
        }
        // Runs on failure too, because runCatching swallows the error; page and hasMore stay
        // unchanged, so the next call retries the same page.
        loadingMore.value = false
    }
}

@Composable
private fun CenterHint(text: String, showSpinner: Boolean = false) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(60.dp))
        if (showSpinner) {
            CircularProgressIndicator(
                modifier = Modifier.height(22.dp),
                strokeWidth = 2.dp,
                color = C.Violet
            )
            Spacer(Modifier.height(12.dp))
        }
        Text(text, color = C.Txt3, fontSize = 12.5.sp)
    }
}
