package top.bravebex.campus.ui.library

import androidx.compose.animation.AnimatedVisibilityScope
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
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
import kotlinx.coroutines.Job
import top.bravebex.campus.net.ApiResult
import top.bravebex.campus.net.CampusApi
import top.bravebex.campus.net.LearningSearchResult
import top.bravebex.campus.ui.theme.C

/**
 * Search header for the web learning library. All state is passed in from outside. This class only
 * reads it, writes query and searchBounds, and hands the rest to submit.
 */
private class WebLearningSearchContent(private val query: MutableState<String>, private val kind: MutableState<String>, private val focus: FocusManager, private val keyboard: SoftwareKeyboardController?, private val scope: CoroutineScope, private val listState: LazyListState, private val search: suspend (String, String) -> ApiResult<LearningSearchResult>, private val api: CampusApi, private val searchBounds: MutableState<Rect?>, private val busy: MutableState<Boolean>, private val focusSink: FocusRequester, private val error: MutableState<String?>, private val job: MutableState<Job?>, private val generation: MutableIntState, private val result: MutableState<LearningSearchResult?>) {
    @Composable
    operator fun invoke(visibilityScope: AnimatedVisibilityScope) {
        Column {
            Text("学习库", color = C.txt, style = MaterialTheme.typography.headlineSmall)
            Text("搜索全网学习内容，而不只查现有收藏", modifier = Modifier.padding(vertical = 6.dp), color = C.txt3)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // weight(1f) gives the field whatever width the button leaves. Its bounds in root
                // coordinates are rewritten after every placement, so searchBounds follows the
                // field when it moves or resizes.
                OutlinedTextField(value = query.value, onValueChange = { query.value = it }, modifier = Modifier.weight(1.0f).onGloballyPositioned({ coordinates ->
                    searchBounds.value = coordinates.boundsInRoot()
                }).testTag("web-search-input"), label = { Text("课程名称") }, singleLine = true)
                // The button is disabled while busy is true, so it cannot start another search
                // until that flag clears. The test tags on the button and the field let UI tests
                // find these nodes.
                TextButton(onClick = {
                    submit(focus, focusSink, keyboard, scope, kind, query, error, job, generation, result, busy, listState, search, api)
                }, modifier = Modifier.padding(top = 10.dp).testTag("web-search-submit"), enabled = busy.value.not()) {
                    WebLearningSearchButtonLabel(busy)
                }
            }
        }
    }
}
