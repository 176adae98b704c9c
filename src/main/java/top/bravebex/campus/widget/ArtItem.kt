package top.bravebex.campus.widget

/** 图库里的一张图或一段动图。kind：illustration / animated；orient：portrait / landscape（动态壁纸叫 wide）。 */
data class ArtItem(
    val id: String,
    val title: String,
    val tags: List<String>,
    val url: String,
    val thumbUrl: String,
    val author: String,
    val license: String,
    val kind: String,
    val orient: String,
    val isAnimated: Boolean = false,
) {
    val animated: Boolean get() = isAnimated || kind == "animated"

    fun ofOrient(o: String): Boolean = orient == o || (o == "landscape" && orient == "wide")

    fun ofKind(k: String): Boolean = kind == k
}
