package top.bravebex.campus.ui.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.WebLearningSearchButtonText(busy: MutableState<Boolean>) {
    // Reading busy.value here recomposes the label whenever busy flips.
    Text(if (busy.value) "搜索中" else "搜索")
}
