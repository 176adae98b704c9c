package top.bravebex.campus

import android.app.Application
import top.bravebex.campus.ui.theme.AppFont
import top.bravebex.campus.ui.theme.WidgetFont

/** 进程级入口：启动时接好全局服务与外观偏好。 */
class CampusApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppFont.bind(this)
        WidgetFont.bind(this)
    }
}
