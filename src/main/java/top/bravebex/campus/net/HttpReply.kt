package top.bravebex.campus.net

/** 一次请求的响应：状态码、正文和响应头。 */
data class HttpReply(val code: Int, val text: String, val headers: Map<String, String> = emptyMap())
