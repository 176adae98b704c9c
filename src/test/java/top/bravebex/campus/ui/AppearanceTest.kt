package top.bravebex.campus.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import top.bravebex.campus.CampusApplication
import top.bravebex.campus.mainActivityRule
import top.bravebex.campus.net.LocalServer
import top.bravebex.campus.ui.theme.AccentSpec
import top.bravebex.campus.ui.theme.AppearanceStore
import top.bravebex.campus.ui.theme.BackgroundPhoto
import top.bravebex.campus.ui.theme.C
import top.bravebex.campus.ui.theme.DARK_PALETTE
import top.bravebex.campus.ui.theme.DYN_PRESETS
import top.bravebex.campus.ui.theme.paletteWithAccent
import top.bravebex.campus.widget.TodayWidgetProvider
import top.bravebex.campus.widget.WidgetThemes

/** The Appearance tab, from MainActivity: accent, app background, gallery, text tint, widget theme. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class AppearanceTest {
    @get:Rule val rule = mainActivityRule()
    /**
     * The application used to bind stores, read the widget theme and inspect sent broadcasts.
     */
    private val app = ApplicationProvider.getApplicationContext<CampusApplication>()

    /**
     * Taps the Appearance tab in the bottom bar.
     */
    private fun open() = rule.onNodeWithText("外观").performClick()

    @Test fun accentPresetRecoloursTheAppAndSurvivesARestart() {
        open()
        rule.onNodeWithText("深海").performClick()
        // The expected accent is computed from the dark palette and the "ocean" preset, the same
        // way the app builds it.
        val ocean = paletteWithAccent(DARK_PALETTE, AccentSpec.preset("ocean")).violet
        assertEquals(ocean, C.violet)
        // A new process starts from the default palette; the application reads the choice back at start.
        C.palette.value = DARK_PALETTE
        // recreate keeps this process, so bind is called here directly to read the stored choice
        // back into C.
        AppearanceStore.bind(app)
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("外观").performClick()
        // The label names the preset that was read back, not the default.
        rule.onNodeWithText("强调色 · 深海").assertIsDisplayed()
        assertEquals(ocean, C.violet)
    }

    @Test fun aDynamicPresetBecomesTheAppBackground() {
        open()
        rule.onNodeWithText("动态主题库").performClick()
        // The first dynamic preset must be listed before it is picked.
        val preset = rule.onNodeWithText(DYN_PRESETS.first().name).assertIsDisplayed()
        // The chosen background animates without end; frames are no longer waited for.
        rule.mainClock.autoAdvance = false
        preset.performClick()
        // The stored background spec changes at once on the click, with no frames pumped.
        assertEquals(DYN_PRESETS.first().spec, AppearanceStore.background.value)
    }

    @Test fun theGalleryListsTheCatalogAndAPickBecomesTheAppBackgroundPhoto() {
        LocalServer.base
        open()
        rule.onNodeWithText("竖版图库").performScrollTo().performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("图书馆的窗").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("落叶小径").assertIsDisplayed()
        rule.onNodeWithContentDescription("图书馆的窗").performClick()
        // The background takes the "photo:" form once the picked image is saved, and the saved
        // file must not be empty.
        rule.waitUntil(10_000) { AppearanceStore.background.value.startsWith("photo:") }
        assertTrue(BackgroundPhoto.file(app).length() > 0)
    }

    @Test fun aTextTintWithTooLittleContrastShowsItsWarning() {
        open()
        // The swatch sits just above its label.
        rule.onNodeWithText("黑").performScrollTo().performTouchInput { click(Offset(width / 2f, -16.dp.toPx())) }
        rule.onNodeWithText("这个颜色在现在的主题底色上会很淡 —— 换个颜色或换个主题更清楚").assertIsDisplayed()
    }

    @Test fun aWidgetThemeChoiceIsStoredAndTheWidgetRefreshed() {
        open()
        rule.onNodeWithText("桌面小组件").performClick()
        rule.onNodeWithText("深蓝").performScrollTo().performClick()
        // 深蓝 is stored as the theme id "navy".
        assertEquals("navy", WidgetThemes.spec(app))
        // Robolectric records sent broadcasts, so the refresh is checked by its action.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == TodayWidgetProvider.ACTION_REFRESH })
    }
}
