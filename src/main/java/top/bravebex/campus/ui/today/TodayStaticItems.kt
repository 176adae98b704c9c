/*
 * Holds composable list items built once as object properties, so the today list passes the same
 * lambda instances on every recomposition. Each one only calls a composable with fixed arguments.
 */
package top.bravebex.campus.ui.today

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** TodayScreen 列表中不捕获任何状态的固定条目。 */
object TodayStaticItems {
    /** 置顶的小部件邀请。 */
    internal val widgetInvite: @Composable LazyItemScope.() -> Unit = {
        WidgetInviteTop()
    }

    /** 今天没有任何安排时的空状态。 */
    internal val emptyDay: @Composable LazyItemScope.() -> Unit = {
        Empty(
            "\u4eca\u5929\u6ca1\u6709\u5df2\u8bb0\u5f55\u7684\u8bfe\u7a0b\u6216\u81ea\u4e60\u5b89\u6392\u3002",
            "\u65e9\u665a\u81ea\u4e60\u4e0d\u6765\u81ea\u6559\u52a1\u8bfe\u8868\uff1b\u65e7\u7248\u5b89\u6392\u4e22\u5931\u65f6\u53ef\u5230\u300c\u6211\u7684\u300d\u6062\u590d\uff0c\u5e76\u6838\u5bf9\u73ed\u7ea7\u901a\u77e5\u3002",
        )
    }

    /**
     * This item takes no arguments and has no per-day data.
     */
    internal val soupCard: @Composable LazyItemScope.() -> Unit = {
        SoupCard()
    }
}
