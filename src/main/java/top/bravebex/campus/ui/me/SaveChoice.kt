/*
 * Downloads an art item and installs it as the app background or the widget theme, depending on
 * target. Animated items go through UserMedia as raw bytes and must pass a playability check, and
 * for the widget also a frame build. Still items are decoded to a bitmap and saved as a photo.
 * Returns false on any failed step and sets bad only when an animated file saved but proved
 * unusable.
 */
package top.bravebex.campus.ui.me

import android.content.Context

import kotlin.jvm.internal.Ref

import top.bravebex.campus.ui.theme.AppearanceStore
import top.bravebex.campus.ui.theme.BackgroundPhoto
import top.bravebex.campus.ui.theme.UserMedia
import top.bravebex.campus.widget.ArtItem
import top.bravebex.campus.widget.ArtRepo
import top.bravebex.campus.widget.TodayWidgetProvider
import top.bravebex.campus.widget.WidgetFrames
import top.bravebex.campus.widget.WidgetThemes

internal fun saveChoice(
    item: ArtItem,
    target: String,
    ctx: Context,
    bad: Ref.BooleanRef,
): Boolean {
    if (item.animated) {
        // The progress callback keeps the notification updated while the bytes arrive.
        val data = ArtRepo.bytes(item, bytesProgress(ctx)) ?: return false
        // Any target other than TARGET_APP is treated as the widget.
        val slot = if (target == TARGET_APP) UserMedia.Slot.APP else UserMedia.Slot.WIDGET
        val kind = UserMedia.saveBytes(ctx, data, slot) ?: return false
        val saved = UserMedia.current(ctx, slot)
        // A saved file that is missing or cannot be played is cleared, so the slot does not keep
        // it.
        if (saved == null || !UserMedia.playable(saved.file)) {
            UserMedia.clear(ctx, slot)
            bad.element = true
            return false
        }
        if (target == TARGET_APP) {
            // The photo background is cleared before the animated background spec is stored.
            BackgroundPhoto.clear(ctx)
            AppearanceStore.setBackground(ctx, UserMedia.spec(kind))
        } else {
            // The old spec is kept so the widget can go back to it if frames fail.
            val old = WidgetThemes.spec(ctx)
            val new = UserMedia.spec(kind)
            WidgetThemes.applyNow(ctx, new)
            val frames = runCatching {
                // Frames are built at 900 by 400; any exception counts as a failure.
                WidgetFrames.forSpec(ctx, new, 900, 400)
            }.getOrNull()
            // Frames could not be built: go back to the previous widget theme
            if (frames == null) {
                WidgetThemes.set(ctx, old)
                TodayWidgetProvider.refresh(ctx)
                bad.element = true
                return false
            }
            // The widget refreshes only after frames are built.
            TodayWidgetProvider.refresh(ctx)
        }
        return true
    }
    // Still images have no progress callback and never set bad.
    val bmp = ArtRepo.full(item) ?: return false
    return if (target == TARGET_APP) {
        // Success means saveBitmap returned a value, which is also stored as the photo background
        // spec.
        BackgroundPhoto.saveBitmap(ctx, bmp)?.also {
            AppearanceStore.setBackground(ctx, "photo:$it")
        } != null
    } else {
        // The widget theme is switched and refreshed only when the image was saved.
        WidgetThemes.saveUserImage(ctx, bmp).also { ok ->
            if (ok) {
                WidgetThemes.set(ctx, WidgetThemes.USER_IMAGE_SPEC)
                TodayWidgetProvider.refresh(ctx)
            }
        }
    }
}
