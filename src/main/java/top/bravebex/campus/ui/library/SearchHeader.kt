package top.bravebex.campus.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import top.bravebex.campus.net.CampusApi
import top.bravebex.campus.ui.theme.C

/**
 * Search header for the web learning library. All state is held by the caller. This only shows it,
 * reports the field's bounds through onBounds, and hands the buttons to submit and onClear.
 */
@Composable
internal fun SearchHeader(query: String, onQuery: (String) -> Unit, kind: String, focus: FocusManager, keyboard: SoftwareKeyboardController?, scope: CoroutineScope, listState: LazyListState, submit: () -> Unit, api: CampusApi, onBounds: (Rect) -> Unit, busy: Boolean, focusSink: FocusRequester, error: String?, onClear: () -> Unit) {
        Column {
            Text("学习库", color = C.txt, style = MaterialTheme.typography.headlineSmall)
            Text("搜索全网学习内容，而不只查现有收藏", modifier = Modifier.padding(vertical = 6.dp), color = C.txt3)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // weight(1f) gives the field whatever width the buttons leave. Its bounds in root
                // coordinates are reported after every placement, so the caller's bounds follow
                // the field when it moves or resizes.
                OutlinedTextField(value = query, onValueChange = onQuery, modifier = Modifier.weight(1.0f).onGloballyPositioned({ coordinates ->
                    onBounds(coordinates.boundsInRoot())
                }).testTag("web-search-input"), label = { Text("课程名称") }, singleLine = true, isError = error != null)
                // The button is disabled while busy is true, so it cannot start another search
                // until that flag clears. The test tags on the button and the field let UI tests
                // find these nodes.
                TextButton(onClick = submit, modifier = Modifier.padding(top = 10.dp).testTag("web-search-submit"), enabled = busy.not()) {
                    WebLearningSearchButtonText(busy)
                }
                TextButton(onClick = onClear, modifier = Modifier.padding(top = 10.dp)) { Text("清空") }
            }
        }
}
