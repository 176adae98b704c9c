package top.bravebex.campus.ui.me

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.bravebex.campus.ui.theme.C
import top.bravebex.campus.widget.ArtItem

/*
 * Draws one gallery card: its loaded image, an animated badge and, while busy,
 * a progress overlay fed by MediaJob.
 */
@Composable
private fun ArtCard(item: ArtItem, busy: Boolean, onClick: () -> Unit) {
    // IO 线程加载位图
    val bmpState: State<Bitmap?> = produceState<Bitmap?>(initialValue = null, key1 = item.id) {
        // Keyed on item.id, so a different item restarts the load and cancels the old one. The
        // decode runs off the main thread.
        value = withContext(Dispatchers.IO) { loadArtCardBitmap(item) }
    }
    val imageBitmap: Bitmap? = bmpState.value

    // Cards with orient "portrait" use 3:4 and every other value uses 16:9. At 300dp wide, that
    // gives 400dp or about 169dp of height.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(if (item.orient == "portrait") 0.75f else 1.7777778f)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF1B1824))
            .border(1.dp, C.line, RoundedCornerShape(10.dp))
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        // The value is null until loading finishes, and it stays null if the load yields none.
        // Until then, only the dark background and border show.
        if (imageBitmap != null) {
            Image(
                bitmap = imageBitmap.asImageBitmap(),
                contentDescription = item.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // The badge is declared after the image so it draws on top of it.
        if (item.animated) {
            Row(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(0xA6000000))
                    .padding(horizontal = 6.dp, vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) { Text("▶ 动", color = Color.White, fontSize = 9.5.sp) }
        }
        if (busy) {
            val pct = MediaJob.pct.value
            val bytes = MediaJob.bytes.value
            // This overlay is declared last, so its dimming covers both the image and the badge.
            Box(
                modifier = Modifier.fillMaxSize().background(Color(0x88000000)),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = C.violet,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.height(6.dp))
                    // A negative pct falls back to the formatted byte count instead of a
                    // percentage.
                    Text(
                        if (pct >= 0) "$pct%" else MediaJob.humanBytes(bytes),
                        color = Color.White,
                        fontSize = 10.sp,
                    )
                }
            }
        }
    }
}
