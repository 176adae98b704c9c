/*
 * Supplies lazy-list item lambdas that show a short message plus advice when there are no exams or
 * grades.
 */
package top.bravebex.campus.ui.records

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * 记录页列表为空时显示的提示。
 */
object RecordsEmptyHints {
    /**
     * The LazyItemScope receiver lets each hint serve directly as an item block.
     */
    internal val noExams: @Composable LazyItemScope.() -> Unit =
        { EmptyHint("这次读取时教务里还没有考试安排。", "期末前教务会把考试时间、考场放出来；到「课表 → 更新课表」重读一次就会带过来。") }

    internal val noGrades: @Composable LazyItemScope.() -> Unit =
        { EmptyHint("还没有可显示的成绩。", "教务通常在期末后几天出成绩；到「课表 → 更新课表」重读一次就会带过来。") }
}
