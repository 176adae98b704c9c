package top.bravebex.campus.ui.theme

import androidx.compose.ui.graphics.Color

/** 语义化调色板。 */
data class CampusPalette(
    val bg: Color, val bgSoft: Color,        // 窗口底色
    val card: Color, val cardHi: Color,      // 卡片
    val line: Color, val lineHi: Color,      // 分割线 / 边框
    val txt: Color, val txt2: Color, val txt3: Color, // 正文 / 次要 / 三级
    val violet: Color, val magenta: Color, val cyan: Color, val amber: Color, // 强调色
    val red: Color, val green: Color,        // 危险 / 成功
)
