package top.bravebex.campus.notice

// 服务端公告条目。image 可为相对路径，拉图时接上 BASE。
data class Notice(
    val id: String,      // 已读判定按它
    val title: String,
    val body: String,
    val link: String,    // 可为空串
    val image: String,   // 可为空串；相对路径按 BASE 接全
    val ts: Long,
)
