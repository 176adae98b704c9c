/*
 * Draws the body of the campus shell as a composable function of the scaffold's inner padding,
 * reading and writing state holders it shares with its creator. Each composition shows one screen:
 * the overlay tab in `extra` if one is set, otherwise the tab selected by `idx`. The callbacks
 * given to each screen only write flags, strings or indices in those shared holders, so this class
 * never opens a sheet or dialog itself. While an overlay tab is showing, a back chip drawn over
 * the screen clears `extra` to return to the selected tab.
 */
package top.bravebex.campus.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import top.bravebex.campus.CampusApplication
import top.bravebex.campus.net.CampusApi
import top.bravebex.campus.net.DialTransport
import top.bravebex.campus.ui.board.BoardScreen
import top.bravebex.campus.ui.library.LearningHub
import top.bravebex.campus.ui.me.AppearanceScreen
import top.bravebex.campus.ui.me.MeScreen
import top.bravebex.campus.ui.records.ExamScreen
import top.bravebex.campus.ui.records.GradeScreen
import top.bravebex.campus.ui.schedule.DailyCheckBanner
import top.bravebex.campus.ui.schedule.ScheduleScreen
import top.bravebex.campus.ui.theme.C
import top.bravebex.campus.ui.today.TodayScreen
import top.bravebex.campus.ui.update.UpdateUi
import top.bravebex.campus.update.UpdateLogic
import top.bravebex.campus.update.UpdatePrefs

/**
 * The shared holders are passed in rather than created here, so every write made by a callback
 * recomposes whatever else reads the same holder.
 */
internal class CampusShellPaddingContent(
    private val update: MutableState<UpdateUi>,
    private val appCtx: Context,
    private val showCrawl: MutableState<Boolean>,
    private val tabs: List<CampusTab>,
    private val idx: MutableIntState,
    private val versionCode: Int,
    private val version: String,
    private val onLogin: () -> Unit,
    private val scope: CoroutineScope,
    private val dial: DialTransport?,
    private val extra: MutableState<CampusTab?>,
    private val appearanceTab: MutableIntState,
    private val showPlan: MutableState<Boolean>,
    private val showScheduleEditor: MutableState<Boolean>,
    private val artKind: MutableState<String>,
    private val artTarget: MutableState<String>,
    private val showArtGallery: MutableState<Boolean>,
    private val dynTarget: MutableState<String>,
    private val updHint: MutableState<String?>,
    private val showDiag: MutableState<Boolean>,
    private val showSafety: MutableState<Boolean>,
    private val showPerms: MutableState<Boolean>,
    private val showFeedback: MutableState<Boolean>,
) : @Composable ((PaddingValues) -> Unit) {
    @Composable
    override fun invoke(pad: PaddingValues) {
        // The second padding stacks on top of the scaffold padding. For example, during
        // `UpdateUi.Progress` the column ends 82.dp above the inner bottom inset, and the extra
        // space goes back to zero once the state changes.
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                // Reserve bottom space while the update progress is shown.
                .padding(bottom = if (update.value is UpdateUi.Progress) 82.dp else 0.dp),
        ) {
            DailyCheckBanner(appCtx) { showCrawl.value = true }
            // `weight(1f)` gives the screen area all the height left after the banner, so the
            // banner never gets pushed off the screen.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                val campusApp = LocalContext.current.applicationContext as CampusApplication
                // `extra` takes priority over the bottom-tab index. `coerceIn` clamps a stale
                // index, so with 5 tabs an `idx` of 7 shows `tabs[4]` instead of throwing.
                val activeTab = extra.value ?: tabs[idx.value.coerceIn(0, tabs.lastIndex)]
                // Opens the appearance tab on its second page. If `CampusTab.APPEARANCE` is not in
                // `tabs`, `indexOf` returns -1, and `coerceAtLeast(0)` selects the first tab
                // instead.
                val openWidgetAppearance = {
                    appearanceTab.value = 1
                    idx.value = tabs.indexOf(CampusTab.APPEARANCE).coerceAtLeast(0)
                }
                when (activeTab) {
                    // Schedule and plan both write the same `showPlan` flag, with false and true
                    // respectively, so opening one always rules out the other.
                    CampusTab.TODAY -> TodayScreen(
                        campusApp.db,
                        onOpenExam = { extra.value = CampusTab.EXAM },
                        onOpenAppearance = openWidgetAppearance,
                        onOpenSchedule = { showPlan.value = false },
                        onOpenPlan = { showPlan.value = true },
                    )
                    // Import and Add each clear the other's flag, so the crawl and editor sheets
                    // are never both requested.
                    CampusTab.SCHEDULE -> ScheduleScreen(
                        campusApp.db,
                        onImport = {
                            showScheduleEditor.value = false
                            showCrawl.value = true
                        },
                        onAdd = {
                            showCrawl.value = false
                            showScheduleEditor.value = true
                        },
                    )
                    CampusTab.LIBRARY -> LearningHub(campusApp.db)
                    // `initialTab` is read from `appearanceTab`, which is 1 when reached through
                    // the widget path and 0 when reached from the Me screen. `onPickArt` stores
                    // the kind and target before raising `showArtGallery`, so any reader of that
                    // flag already sees both values.
                    CampusTab.APPEARANCE -> AppearanceScreen(
                        onBack = {},
                        initialTab = appearanceTab.value,
                        onPickArt = { kind: String, target: String ->
                            artKind.value = kind
                            artTarget.value = target
                            showArtGallery.value = true
                        },
                        onPickDynBg = { target: String -> dynTarget.value = target },
                        showTitle = true,
                    )
                    CampusTab.BOARD -> BoardScreen(campusApp.db)
                    CampusTab.EXAM -> ExamScreen(campusApp.db)
                    CampusTab.GRADE -> GradeScreen(campusApp.db)
                    CampusTab.ME -> {
                        // `remember` keeps one `CampusApi` while the Me branch stays composed.
                        // Switching to another tab drops it, and a new one is created on return.
                        val mapi = remember { CampusApi() }
                        // An explicit `updHint` wins. When it is null, the hint is rebuilt on each
                        // recomposition from the running version and the available update code and
                        // name stored in `UpdatePrefs`.
                        val hintActual = updHint.value ?: UpdateLogic.availableHint(versionCode, version, UpdatePrefs.availableCode(appCtx), UpdatePrefs.availableName(appCtx))
                        MeScreen(
                            appCtx, campusApp.db, mapi, version, onLogin,
                            onOpenBoard = { extra.value = CampusTab.BOARD },
                            updateHint = hintActual,
                            onCheckUpdate = { campusShellCheckUpdate(appCtx, scope, update, updHint, versionCode, version, dial, true) },
                            onDiag = { showDiag.value = true },
                            onSafety = { showSafety.value = true },
                            onOpenAppearance = {
                                appearanceTab.value = 0
                                idx.value = tabs.indexOf(CampusTab.APPEARANCE).coerceAtLeast(0)
                            },
                            onOpenCrawl = { showCrawl.value = true },
                            onPerms = { showPerms.value = true },
                            onFeedback = { showFeedback.value = true },
                            onOpenExam = { extra.value = CampusTab.EXAM },
                            onOpenGrade = { extra.value = CampusTab.GRADE },
                        )
                    }
                    else ->
                        ShellScreen(activeTab, version)
                }
                // Declared after the screen inside the same `Box`, so the chip draws on top of it.
                // Clicking it sets `extra` to null, and the next composition falls back to the tab
                // at `idx`.
                if (extra.value != null) {
                    Box(
                        Modifier
                            .align(Alignment.TopStart)
                            .padding(start = 12.dp, top = 10.dp)
                            .background(C.bg.copy(alpha = 0.72f), RoundedCornerShape(10.dp))
                            .clickable { extra.value = null }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Semi-transparent theme background plus secondary text keep the label
                        // readable over any screen content beneath it.
                        Text("‹ 返回", color = C.txt2, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}
