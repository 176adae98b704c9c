package top.bravebex.campus.ui.theme

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.os.Build
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.VideoView

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 绘制用户上传的本地图片（动图循环播放）；视频循环静音播放并以首帧做封面兜底。 */
@Composable
fun UserMediaBackground(media: UserMedia.Media, modifier: Modifier = Modifier) {
    when (media.kind) {
        UserMedia.Kind.GIF -> {
            val ctx = LocalContext.current
            // Loading is keyed on the path, so choosing another file triggers a new load.
            val drawable by produceState<Drawable?>(initialValue = null, media.file.path) {
                value = withContext(Dispatchers.IO) { runCatching { loadAnimated(media.file, ctx) }.getOrNull() }
            }
            AndroidView(
                modifier = modifier.fillMaxSize(),
                factory = { c ->
                    ImageView(c).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        // Returning false consumes no touches, so they still reach what lies
                        // underneath.
                        setOnTouchListener { _, _ -> false }
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    }
                },
                update = { v ->
                    if (v.tag != media.file.path) {
                        // The tag records which file this view was last bound to, so the old image
                        // is cleared only when the path actually changes, not on every
                        // recomposition.
                        v.tag = media.file.path
                        v.setImageDrawable(null)
                    }
                    drawable?.let { if (v.drawable !== it) v.setImageDrawable(it) }
                }
            )
        }
        UserMedia.Kind.VIDEO -> {
            val ctx = LocalContext.current
            var ready by remember(media.file.path) { mutableStateOf(false) }
            val poster by produceState<Bitmap?>(initialValue = null, media.file.path) {
                value = withContext(Dispatchers.IO) { runCatching { frameOf(media.file) }.getOrNull() }
            }
            Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                poster?.let {
                    Image(
                        bitmap = it.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
                // The player stays fully transparent until it is ready, so the poster frame
                // underneath shows through during loading and after errors.
                AndroidView(
                    modifier = Modifier.fillMaxSize().alpha(if (ready) 1f else 0f),
                    factory = { c ->
                        FillVideoView(c).apply {
                            setOnTouchListener { _, _ -> false }
                            setOnPreparedListener { mp ->
                                mp.isLooping = true
                                mp.setVolume(0f, 0f)
                                ready = true
                                start()
                            }
                            // Returning true marks the error as handled, so VideoView shows no
                            // error dialog of its own; the poster stays visible.
                            setOnErrorListener { _, _, _ -> ready = false; true }
                            setOnInfoListener { _, what, _ ->
                                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) ready = true
                                // Returning false leaves VideoView's own handling of info events
                                // in place.
                                false
                            }
                        }
                    },
                    update = { v ->
                        if (v.tag != media.file.path) {
                            v.tag = media.file.path
                            // Hide the player again on a file change so the new file's poster
                            // shows until its first frame renders.
                            ready = false
                            // If the path is rejected, ready stays false and only the poster is
                            // shown.
                            runCatching { v.setVideoPath(media.file.path) }
                        }
                    }
                )
            }
        }
    }
}

/** 离开欣赏时只暂停播放器，不释放。 */
@Composable
fun StopOnLeave(view: VideoView?) {
    DisposableEffect(view) {
        onDispose { runCatching { view?.pause() } }
    }
}

private fun frameOf(f: File): Bitmap? = runCatching {
    MediaMetadataRetriever().use { mmr ->
        mmr.setDataSource(f.path)
        // A sync frame near time 0 is used as the poster; this is null when no frame can be read.
        mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
    }
}.getOrNull()

private fun loadAnimated(f: File, ctx: Context): Drawable? = runCatching {
    // ImageDecoder needs API 28. Older devices get a single static frame that does not animate.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // An AnimatedImageDrawable does not play until start() is called.
        ImageDecoder.decodeDrawable(ImageDecoder.createSource(f)).also { d ->
            if (d is AnimatedImageDrawable) { d.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE; d.start() }
        }
    } else BitmapDrawable(ctx.resources, BitmapFactory.decodeFile(f.path))
}.getOrNull()
