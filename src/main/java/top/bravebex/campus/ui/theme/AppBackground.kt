package top.bravebex.campus.ui.theme

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * App 根部、Scaffold 之下的背景层：按 [AppearanceStore.background] 画照片、动图 / 视频、动态主题或会动的照片，
 * 上面再压一层 [TextTint.scrimArgb] 的可读性幕。spec 为空时什么都不画。
 */
@Composable
fun AppBackground() {
    val spec = AppearanceStore.background.value
    if (spec.isEmpty()) return
    val ctx = LocalContext.current
    Box(Modifier.fillMaxSize()) {
        val anim = parseAnim(spec)
        val media = UserMedia.parse(spec)
        when {
            anim != null -> DynamicBackground(anim.first, Color(anim.second))
            media != null -> remember(spec) { UserMedia.current(ctx, UserMedia.Slot.APP) }?.let { UserMediaBackground(it) }
            else -> {
                // photo:<戳> 与 animphoto:<效果> 都用 BackgroundPhoto 存的那张照片。
                val photo by produceState<ImageBitmap?>(null, spec) {
                    value = withContext(Dispatchers.IO) { BackgroundPhoto.load(ctx)?.asImageBitmap() }
                }
                val effect = parseAnimPhoto(spec)
                photo?.let {
                    if (effect != null) DynamicPhotoBackground(it, effect, C.violet)
                    else Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
            }
        }
        val scrim = TextTint.scrimArgb(C.bg.toArgb())
        if (scrim != 0) Box(Modifier.fillMaxSize().background(Color(scrim)))
    }
}
