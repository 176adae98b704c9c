package top.bravebex.campus.update

import kotlinx.serialization.Serializable

/** 服务器上的更新清单：新版本号、APK 地址（可为相对路径，[Updater] 按清单地址接全）、大小、SHA-256 和说明。 */
@Serializable
data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    /** 整包字节数。 */
    val size: Long = 0,
    val sha256: String = "",
    val notes: String = "",
)
