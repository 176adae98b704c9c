/*
 * A no-argument callback that, when run, sets the shared browser state to this item's url.
 */
package top.bravebex.campus.ui.library

import androidx.compose.runtime.MutableState
import top.bravebex.campus.net.LearningSearchItem

internal class BrowseItemAction(private val item: LearningSearchItem, private val browser: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        browser.value = item.url
    }
}
