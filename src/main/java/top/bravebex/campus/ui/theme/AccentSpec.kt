/*
 * Builds and parses accent spec strings of the form "preset:id" or "diy:hue:tint".
 */
package top.bravebex.campus.ui.theme

object AccentSpec {
    const val DEFAULT = "default"

    fun preset(id: String): String = "preset:$id"
    /**
     * The hue loses its fraction, so 123.7 is stored as 123, and the tint is clamped to 0..1.
     */
    fun diy(hue: Float, tint: Float): String =
        "diy:${hue.toInt()}:${tint.coerceIn(0f, 1f)}"

    fun isDiy(spec: String): Boolean = spec.startsWith("diy:")
    fun diyHue(spec: String): Float? =
        spec.removePrefix("diy:").substringBefore(":").toFloatOrNull()
    /**
     * A missing or unparsable tint falls back to 1.
     */
    fun diyTint(spec: String): Float =
        spec.removePrefix("diy:").substringAfter(":", "").toFloatOrNull()?.coerceIn(0f, 1f) ?: 1f
    fun presetId(spec: String): String? =
        if (spec.startsWith("preset:")) spec.removePrefix("preset:") else null
}
