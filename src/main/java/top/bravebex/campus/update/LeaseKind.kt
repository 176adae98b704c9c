package top.bravebex.campus.update

/** [UpdateLease] 的持有者是在下载还是在安装。 */
enum class LeaseKind(val label: String) {
    DOWNLOAD("下载"),
    INSTALL("安装"),
}
