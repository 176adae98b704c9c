/*
 * Loads the art catalog, reports its full size through total, and returns up to three thumbnails
 * taken from portrait entries spread evenly across the list.
 */
package top.bravebex.campus.ui.me

/** 抓取缩略图：只拿竖图，最多 3 张。 */
internal suspend fun loadGalleryEntryCardThumbs(
    ctx: android.content.Context,
    total: androidx.compose.runtime.MutableState<Int>,
): List<android.graphics.Bitmap> {
    val catalog = top.bravebex.campus.widget.ArtRepo.fetchCatalog(ctx)
    // Set before filtering, so it counts every catalog item, even when no portrait entries exist.
    total.value = catalog.size
    val portrait = catalog.filter { it.ofOrient("portrait") }
    if (portrait.isEmpty()) return emptyList()
    // 把竖图分成约 3 段，每段取第一张做缩略图。
    val chunk = (portrait.size / 3).coerceAtLeast(1)
    // Example: 7 portraits give chunk 2 and chunks starting at 0, 2, 4, 6. A null thumb is dropped
    // before take(3), so a later chunk can fill its place.
    return portrait.chunked(chunk).mapNotNull { top.bravebex.campus.widget.ArtRepo.thumb(it.first()) }.take(3)
}
