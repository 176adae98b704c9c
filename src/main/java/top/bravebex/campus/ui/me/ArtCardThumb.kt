/*
 * Hands thumbnail lookup for an art item straight to ArtRepo.thumb.
 */
package top.bravebex.campus.ui.me

import android.graphics.Bitmap

import top.bravebex.campus.widget.ArtItem
import top.bravebex.campus.widget.ArtRepo

internal fun artCardThumb(item: ArtItem): Bitmap? = ArtRepo.thumb(item)
