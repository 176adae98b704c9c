package top.bravebex.campus.update

import top.bravebex.campus.ui.me.MediaJob

/** 更新的文字。 */
object UpdateLogic {
    fun humanSize(bytes: Long): String = MediaJob.humanBytes(bytes)

    /** 记下的新版本比当前新时，「我的」里的提示；否则 null。 */
    fun availableHint(versionCode: Int, version: String, availableCode: Int, availableName: String?): String? =
        if (availableCode > versionCode) "有新版本 ${availableName ?: availableCode.toString()}（当前 $version）" else null
}
