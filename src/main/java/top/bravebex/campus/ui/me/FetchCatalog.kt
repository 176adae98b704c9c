/*
 * Loads the art catalog by handing the context straight to ArtRepo.fetchCatalog.
 */
package top.bravebex.campus.ui.me

import android.content.Context

import top.bravebex.campus.widget.ArtItem
import top.bravebex.campus.widget.ArtRepo

internal fun fetchCatalog(ctx: Context): List<ArtItem> =
    ArtRepo.fetchCatalog(ctx)
