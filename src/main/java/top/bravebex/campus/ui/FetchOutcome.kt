/*
 * Builds the update manifest address from build-time settings, then hands it to Updater.check
 * along with the stored skipped version, always marked as user-initiated.
 */
package top.bravebex.campus.ui

import android.content.Context
import top.bravebex.campus.BuildConfig
import top.bravebex.campus.net.DialTransport
import top.bravebex.campus.net.Hosts
import top.bravebex.campus.update.CheckOutcome
import top.bravebex.campus.update.UpdatePrefs
import top.bravebex.campus.update.Updater

/**
 * 拉清单并判定更新：传入当前版本号和已跳过的版本号，userInitiated 固定为 true。
 */
internal fun fetchOutcome(
    dial: DialTransport,
    versionCode: Int,
    appCtx: Context,
): CheckOutcome {
    // The path is appended to the resolved base exactly as it is.
    val url = Hosts.base(BuildConfig.UPDATE_BASE) + BuildConfig.UPDATE_PATH
    return Updater.check(url, dial, versionCode, skippedVersionCode = UpdatePrefs.skipped(appCtx), userInitiated = true)
}
