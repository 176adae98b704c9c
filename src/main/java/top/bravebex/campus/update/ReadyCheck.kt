package top.bravebex.campus.update

import java.io.File

/** 下载就绪判定。 */
object ReadyCheck {

    /**
     * 可装 = 远端版本号 [code] 大于已装版本 [currentCode]，且 [store] 是非空文件。
     */
    fun isReady(store: File, code: Int, currentCode: Int): Boolean {
        // An equal version code or an empty file yields false.
        return code > currentCode && store.isFile && store.length() > 0L
    }
}
