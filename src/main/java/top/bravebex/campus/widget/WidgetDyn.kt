/*
 * Builds and reads the spec strings that pick a dynamic effect: "dynw:" with a kind id and a hex
 * accent, or "dyni:" with an image effect id.
 */
package top.bravebex.campus.widget

/**
 * 动态特效的规格字符串："dynw:<kind>:<accent 十六进制>" 和图片特效的 "dyni:<effect>"。
 */
object WidgetDyn {
    const val PREFIX = "dynw:"

    /**
     * toHexString of a negative Int gives 8 hex digits, for example "ffa06bff".
     */
    fun spec(kind: DynPainter.Kind, accent: Int): String =
        PREFIX + kind.id + ":" + Integer.toHexString(accent)

    fun parse(spec: String): Pair<DynPainter.Kind, Int>? {
        if (!spec.startsWith(PREFIX)) return null
        val parts = spec.removePrefix(PREFIX).split(":")
        val kind = DynPainter.Kind.of(parts.getOrNull(0).orEmpty()) ?: return null
        // Parsing as Long and then converting to Int lets values above Int.MAX_VALUE come back as
        // the same ARGB colour. A missing or bad accent falls back to 0xFFA06BFF.
        val accent = try { parts.getOrNull(1)?.toLong(16)?.toInt() } catch (_: Throwable) { null } ?: 0xFFA06BFF.toInt()
        return kind to accent
    }

    /** 图片特效规格的前缀 */
    const val IMG_PREFIX = "dyni:"

    fun imageSpec(effect: WidgetFrames.ImgEffect): String = IMG_PREFIX + effect.id
    fun parseImage(spec: String): WidgetFrames.ImgEffect? =
        if (spec.startsWith(IMG_PREFIX)) WidgetFrames.ImgEffect.of(spec.removePrefix(IMG_PREFIX)) else null
}
