/*
 * Lists the app's tabs in declaration order, each with a label, a Material icon and a one-line
 * description stored in soon.
 */
package top.bravebex.campus.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector

// 各个标签页：名称、图标和简短说明。
enum class CampusTab(val label: String, val icon: ImageVector, val soon: String) {
    TODAY("今日", Icons.Filled.Home,
        "今天的课、已设置的自习和课前提醒"),
    SCHEDULE("课表", Icons.Filled.DateRange,
        "周视图与已导入的课程安排"),
    LIBRARY("学习库", Icons.Filled.List,
        "公共资源目录：按课程 / 按类型挑链接，加到自己的清单"),
    APPEARANCE("外观", Icons.Filled.Create,
        "App 主题、背景图、桌面小组件配色"),
    /**
     * Uses Icons.Filled.List, as LIBRARY and GRADE do, so tell tabs apart by the enum value and
     * not by the icon.
     */
    BOARD("看板", Icons.Filled.List,
        "4 张统计卡 + 近 14 天图 + 里程碑 + 自检"),
    EXAM("考试", Icons.Filled.DateRange,
        "考试时间、考场、倒计时"),
    GRADE("成绩", Icons.Filled.List,
        "成绩单、平均绩点、已修学分"),
    ME("我的", Icons.Filled.Person,
        "账户 / 密码管理 / 关于"),
}
