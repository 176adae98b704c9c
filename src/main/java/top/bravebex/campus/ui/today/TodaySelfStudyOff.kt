/*
 * Lazy-list item showing the view's self-study-off text as a small 12sp line coloured with C.txt3.
 */
package top.bravebex.campus.ui.today

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.bravebex.campus.domain.TodayView
import top.bravebex.campus.ui.theme.C

@Composable
internal fun LazyItemScope.TodaySelfStudyOff(view: TodayView) {
    // Bottom padding adds 6dp below the text inside this item, before whatever item follows.
    Text(
        view.selfStudyOff,
        Modifier.padding(bottom = 6.dp),
        color = C.txt3,
        fontSize = 12.sp,
    )
}
