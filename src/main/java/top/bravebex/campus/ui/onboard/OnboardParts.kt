package top.bravebex.campus.ui.onboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 入门两步（0 = 选模块，1 = 等待）的进度点，当前一步拉长。 */
@Composable
fun StepDots(step: Int) {
    Row(Modifier.padding(bottom = 28.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        repeat(2) { i ->
            Box(
                Modifier.height(6.dp).width(if (i == step) 22.dp else 6.dp)
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = if (i <= step) 0.9f else 0.25f), RoundedCornerShape(3.dp)),
            )
        }
    }
}

/** 整行主按钮；不可用时变暗且不响应。 */
@Composable
fun PrimaryButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth()
            .background(MaterialTheme.colorScheme.primary.copy(alpha = if (enabled) 0.9f else 0.35f), RoundedCornerShape(12.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = MaterialTheme.colorScheme.background, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** 文字链接。 */
@Composable
fun TextLink(text: String, onClick: () -> Unit) {
    Text(
        text, color = MaterialTheme.colorScheme.primary, fontSize = 13.sp,
        modifier = Modifier.clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 10.dp),
    )
}
