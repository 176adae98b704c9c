package top.bravebex.campus.ui.plan

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import top.bravebex.campus.ui.theme.C

// Header row of the agenda list showing the label of one day.
class DayLabelItem(private val day: String) {
    /**
     * Top padding is twice the bottom, so each label sits closer to the day items below it.
     */
    @Composable
    operator fun invoke() {
        Text(dayLabel(day), modifier = Modifier.padding(top = 12.dp, bottom = 6.dp), color = C.txt3, fontSize = 11.sp)
    }
}
