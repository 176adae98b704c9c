/*
 * One selectable accent: id, display name, hue rotation and background tint.
 */
package top.bravebex.campus.ui.theme

data class AccentPreset(
    val id: String,
    val name: String,
    val hue: Float,
    val tint: Float = 1f,
)
