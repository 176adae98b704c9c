/*
 * Shows a centered placeholder for a tab that has no screen of its own. It stacks the tab's icon,
 * label and soon text, then the app version, with fixed gaps between them.
 */
package top.bravebex.campus.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.bravebex.campus.ui.theme.C

/** 还没有页面的标签：图标、名称、[CampusTab.soon] 说明和版本号。 */
@Composable
fun ShellScreen(tab: CampusTab, version: String) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon has no content description; the label below already names the tab.
        Icon(tab.icon, contentDescription = null, tint = C.violet, modifier = Modifier.size(40.dp))
        Spacer(Modifier.height(12.dp))
        Text(tab.label, color = C.txt, fontSize = 20.sp)
        Spacer(Modifier.height(8.dp))
        // The text is centered because it may wrap onto several lines.
        Text(tab.soon, color = C.txt2, fontSize = 14.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(16.dp))
        Text("版本 $version", color = C.txt3, fontSize = 12.sp)
    }
}
