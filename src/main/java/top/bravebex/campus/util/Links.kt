package top.bravebex.campus.util

import java.net.URI

object Links {
    /** 链接的主机名，显示在收藏标题下；解析不出主机（格式不对、相对地址）时原样返回。 */
    fun hostOf(url: String): String = runCatching { URI(url).host }.getOrNull() ?: url
}
