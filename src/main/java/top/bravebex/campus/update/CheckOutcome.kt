package top.bravebex.campus.update

/** 一次检查更新的结论。 */
sealed class CheckOutcome {
    /** 服务器上的不比当前新。 */
    data object UpToDate : CheckOutcome()

    /** 有新版本。 */
    data class Available(val m: UpdateManifest) : CheckOutcome()

    /** 有新版本，但用户跳过了它。 */
    data class Skipped(val m: UpdateManifest) : CheckOutcome()

    /** 清单拉不到或读不懂。 */
    data class Failed(val message: String) : CheckOutcome()
}
