/*
 * Holds one widget theme: a background resource or color, a light flag, text and accent colors,
 * and an optional background image from a resource or the user.
 */
package top.bravebex.campus.widget

data class WidgetTheme(
    val id: String,
    val name: String,
    /** 背景 drawable 资源,0 表示不用资源 */
    val bgRes: Int = 0,
    val bgColor: Int = 0xF70B0910.toInt(),
    val light: Boolean = false,
    val headColor: Int = 0xFFEAE7F4.toInt(),
    val bodyColor: Int = 0xFFA49DBD.toInt(),
    val dimColor: Int = 0xFF6F6889.toInt(),
    val accentColor: Int = 0xFFA06BFF.toInt(),
    val imageRes: Int = 0,
    /** true:背景使用用户图片 */
    val userImage: Boolean = false,
) {
    /**
     * True when imageRes is nonzero or userImage is set; either one alone is enough.
     */
    val hasImage get() = imageRes != 0 || userImage
}
