/*
 * Sets up process-wide state once at startup. It installs crash reporting and networking, opens
 * the local database and starts seeding it on a background IO coroutine without waiting. It then
 * loads the appearance, font and text-tint preferences and checks for an update notice.
 */
package top.bravebex.campus

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import top.bravebex.campus.crash.CrashReporter
import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.data.seed.Seed
import top.bravebex.campus.domain.Soup
import top.bravebex.campus.net.Net
import top.bravebex.campus.ui.theme.AppFont
import top.bravebex.campus.ui.theme.AppearanceStore
import top.bravebex.campus.ui.theme.TextTint
import top.bravebex.campus.ui.theme.WidgetFont
import top.bravebex.campus.update.UpdateNotice

/** 进程级入口：持有本机数据库，启动时写入内置种子并接好全局服务与外观偏好。 */
class CampusApplication : Application() {
    /**
     * Assigned once in onCreate; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var db: CampusDb
        private set

    /** 内置种子的写入；读数据前先 join。 */
    var seedJob: Job? = null
        private set

    override fun onCreate() {
        super.onCreate()
        CrashReporter.install(this)
        Net.init(this)
        db = CampusDb(this)
        // This must come after db is assigned, because Seed.ensure is given that field. The scope
        // is not kept anywhere, so seedJob is the only handle to the seeding work.
        seedJob = CoroutineScope(SupervisorJob() + Dispatchers.IO).launch { Seed.ensure(db) }
        AppearanceStore.bind(this)
        Soup.advance(this)
        AppFont.bind(this)
        WidgetFont.bind(this)
        // Both tint states are filled here from stored values, so UI that reads them starts with
        // the saved choice.
        TextTint.state.value = TextTint.read(this)
        TextTint.widgetState.value = TextTint.readWidget(this)
        UpdateNotice.maybeNotify(this)
    }
}
