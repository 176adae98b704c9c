/*
 * Hosts the Compose app shell under the theme and an exit confirmation, and sets
 * AppForeground.visible while the activity is started. CampusShell keeps every navigation and
 * overlay flag as remembered state. It hands those flags to CampusShellPaddingContent, which draws
 * the page, then draws the bottom bar, the update bar and full-screen overlays whose visibility
 * the same flags decide. Overlays close by resetting their own flag, and screens that need storage
 * get it through the application object's db.
 */
package top.bravebex.campus

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import top.bravebex.campus.data.remote.TokenStore
import top.bravebex.campus.net.CampusApi
import top.bravebex.campus.net.Hosts
import top.bravebex.campus.net.Net
import top.bravebex.campus.school.SchoolImportFlow
import top.bravebex.campus.ui.CampusTab
import top.bravebex.campus.ui.CampusShellPaddingContent
import top.bravebex.campus.ui.ResumeTimetableCheck
import top.bravebex.campus.ui.ShellNotices
import top.bravebex.campus.ui.me.ArtGalleryScreen
import top.bravebex.campus.ui.me.DiagOverlay
import top.bravebex.campus.ui.me.DynLibraryScreen
import top.bravebex.campus.ui.me.FeedbackScreen
import top.bravebex.campus.ui.me.PermsScreen
import top.bravebex.campus.ui.me.SafetyScreen
import top.bravebex.campus.ui.me.ScheduleEditor
import top.bravebex.campus.ui.me.TARGET_APP
import top.bravebex.campus.ui.onboard.LoginFlow
import top.bravebex.campus.ui.plan.DayAgendaScreen
import top.bravebex.campus.ui.theme.AppBackground
import top.bravebex.campus.ui.theme.AppearanceStore
import top.bravebex.campus.ui.theme.C
import top.bravebex.campus.ui.theme.CampusTheme
import top.bravebex.campus.ui.update.UpdateBar
import top.bravebex.campus.ui.update.UpdateUi
import top.bravebex.campus.widget.AppForeground

/** 启动入口，也是通知和桌面小组件点开的目标：界面是 App 外壳。 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            CampusTheme {
                ExitConfirmation(onExit = { finish() }) {
                    CampusShell()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The flag is true only between onStart and onStop.
        AppForeground.visible = true
    }

    override fun onStop() {
        // It is cleared before super.onStop, so code that checks it during the stop already sees
        // false.
        AppForeground.visible = false
        super.onStop()
    }
}

/** 底栏的主标签；看板、考试、成绩从页面里打开，盖在当前标签上（extra）。 */
private val MAIN_TABS = listOf(CampusTab.TODAY, CampusTab.SCHEDULE, CampusTab.LIBRARY, CampusTab.APPEARANCE, CampusTab.ME)

@Composable
private fun CampusShell() {
    val tabs = MAIN_TABS
    // Index into tabs. A non-null extra is drawn over the selected tab.
    val idx = remember { mutableIntStateOf(0) }
    val extra = remember { mutableStateOf<CampusTab?>(null) }
    val showCrawl = remember { mutableStateOf(false) }
    val showScheduleEditor = remember { mutableStateOf(false) }
    val appearanceTab = remember { mutableIntStateOf(0) }
    val showPlan = remember { mutableStateOf(false) }
    val showLogin = remember { mutableStateOf(false) }
    val showDiag = remember { mutableStateOf(false) }
    val showSafety = remember { mutableStateOf(false) }
    val showPerms = remember { mutableStateOf(false) }
    val showFeedback = remember { mutableStateOf(false) }
    val appCtx = LocalContext.current.applicationContext
    // The cast throws ClassCastException unless the process's application object is
    // CampusApplication.
    val campusApp = appCtx as CampusApplication
    val version = BuildConfig.VERSION_NAME
    val versionCode = BuildConfig.VERSION_CODE
    val scope = rememberCoroutineScope()
    val update = remember { mutableStateOf<UpdateUi>(UpdateUi.Idle) }
    val updHint = remember { mutableStateOf<String?>(null) }
    // Gallery state: kind and target are set before showArtGallery turns true, and the gallery
    // reads them when it opens.
    val artKind = remember { mutableStateOf("portrait") }
    val artTarget = remember { mutableStateOf(TARGET_APP) }
    val showArtGallery = remember { mutableStateOf(false) }
    // An empty string means no dynamic library screen is open; any other value opens it for that
    // target (see the check further down).
    val dynTarget = remember { mutableStateOf("") }
    // This is built once, with no remember keys. It captures the state holders, so it reads their
    // current values on each call. Plain values such as versionCode and Net.dial are fixed at
    // first composition.
    val shellContent = remember {
        CampusShellPaddingContent(
            update, appCtx, showCrawl, tabs, idx, versionCode, version, onLogin = { showLogin.value = true }, scope,
            Net.dial, extra, appearanceTab, showPlan, showScheduleEditor, artKind, artTarget, showArtGallery, dynTarget,
            updHint, showDiag, showSafety, showPerms, showFeedback,
        )
    }
    // The chosen app background lies under the Scaffold, which then lets it show through.
    AppBackground()
    // An empty background value uses the theme colour; any chosen background makes the container
    // transparent.
    Scaffold(
        containerColor = if (AppearanceStore.background.value.isEmpty()) C.bg else Color.Transparent,
        bottomBar = {
            NavigationBar(containerColor = C.card) {
                // A tab shows as selected only while no extra page is open. Tapping any tab,
                // including the current one, clears extra first, which closes an overlaid page.
                tabs.forEachIndexed { i, tab ->
                    NavigationBarItem(
                        selected = extra.value == null && idx.intValue == i,
                        onClick = { extra.value = null; idx.intValue = i },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = { Text(tab.label) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = C.violet, selectedTextColor = C.violet,
                            unselectedIconColor = C.txt3, unselectedTextColor = C.txt3, indicatorColor = C.cardHi,
                        ),
                    )
                }
            }
        },
    ) { pad ->
        shellContent(pad)
        // Drawn after the shell content with the same insets, so the update bar sits on top of it.
        UpdateBar(update, Modifier.padding(pad))
    }
    ShellNotices(appCtx)
    ResumeTimetableCheck(appCtx)
    // Overlays are composed after the Scaffold, so each one draws over the shell, and later ones
    // draw over earlier ones.
    if (showPlan.value) DayAgendaScreen(campusApp.db, onClose = { showPlan.value = false })
    if (showScheduleEditor.value) ScheduleEditor(campusApp.db, onClose = { showScheduleEditor.value = false })
    if (showArtGallery.value) ArtGalleryScreen(kind = artKind.value, target = artTarget.value, onClose = { showArtGallery.value = false })
    if (dynTarget.value.isNotEmpty()) DynLibraryScreen(target = dynTarget.value, onClose = { dynTarget.value = "" })
    if (showCrawl.value) {
        // The remember sits inside the if. The CampusApi lives only while the import flow is
        // shown, and reopening the flow creates a new one.
        val api = remember { CampusApi() }
        SchoolImportFlow(campusApp.db, api, onDone = { showCrawl.value = false }, onCancel = { showCrawl.value = false })
    }
    // As with the import flow, this CampusApi is created when login opens and dropped when it
    // closes.
    if (showLogin.value) LoginFlow(campusApp.db, remember { CampusApi() }, onClose = { showLogin.value = false })
    if (showDiag.value) {
        // The token and mode are read on each recomposition of the overlay, so it shows the
        // current values.
        DiagOverlay(
            appCtx, base = Hosts.base(BuildConfig.API_BASE), version = version, transport = Net.dial,
            token = TokenStore.token(appCtx), mode = Net.dial.mode, onClose = { showDiag.value = false },
        )
    }
    if (showSafety.value) SafetyScreen(appCtx, onClose = { showSafety.value = false })
    if (showPerms.value) PermsScreen(appCtx, onClose = { showPerms.value = false })
    if (showFeedback.value) FeedbackScreen(appCtx, remember { CampusApi() }, onClose = { showFeedback.value = false })
}
