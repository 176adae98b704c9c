package top.bravebex.campus.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import top.bravebex.campus.StartState
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.bravebex.campus.CampusApplication
import top.bravebex.campus.mainActivityRule
import top.bravebex.campus.data.library.Library
import top.bravebex.campus.net.LocalServer

/** The Learning library tab (全网搜索, 资源目录, 我的收藏) from MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class LibraryTest {
    @get:Rule(order = 0) val start = StartState(server = true)
    @get:Rule(order = 1) val rule = mainActivityRule()

    @Before fun server() {
        // Each read of base sets the host property again, to the URL the start rule already gave.
        LocalServer.base
    }

    /**
     * With gone false it waits until some node has exactly this text; with gone true, until no
     * node has it, failing after 5 s.
     */
    private fun waitFor(text: String, gone: Boolean = false) =
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() == gone }

    private fun search(q: String) {
        // Clearing first keeps a second search from appending to the last query.
        rule.onNodeWithTag("web-search-input").performTextClearance()
        rule.onNodeWithTag("web-search-input").performTextInput(q)
        rule.onNodeWithTag("web-search-submit").performClick()
    }

    @Test fun searchShowsTheServersResultsAndRejectsATooShortQuery() {
        rule.onNodeWithText("学习库").performClick()
        // One character is below the 2-character minimum, so the error shows and no search runs.
        search("高")
        rule.onNodeWithText("请输入2–120字的学习关键词").assertIsDisplayed()
        search("高等数学")
        waitFor("高等数学 导数习题集")
        rule.onNodeWithText("2 条结果", substring = true).assertIsDisplayed()
        rule.onNodeWithText("高等数学 极限与连续 讲解").assertIsDisplayed()
        // A valid search removes the earlier error.
        rule.onNodeWithText("请输入2–120字的学习关键词").assertDoesNotExist()
    }

    @Test fun aSavedResultShowsUnderFavouritesAndIsFoundByItsSnippet() {
        rule.onNodeWithText("学习库").performClick()
        search("线性代数")
        waitFor("线性代数 矩阵与行列式笔记")
        // Each result has its own save button; the first belongs to the result waited for above.
        rule.onAllNodes(hasText("收藏到我的收藏")).onFirst().performClick()
        waitFor("已收藏，可在「我的收藏」查看")
        rule.onNodeWithText("知道了").performClick()
        // After the dialog closes, the saved result's button reads 已收藏.
        rule.onNodeWithText("已收藏").assertIsDisplayed()
        rule.onNodeWithText("我的收藏").performClick()
        waitFor("线性代数 矩阵与行列式笔记")
        // "性质" is only in the snippet, which the favourites search reads as the note.
        rule.onNode(hasSetTextAction()).performTextInput("性质")
        rule.onNodeWithText("线性代数 矩阵与行列式笔记").assertIsDisplayed()
    }

    @Test fun aFavouriteIsRemovedAfterConfirmation() {
        val app = rule.activity.application as CampusApplication
        // Written straight into the database before the tab opens, so the favourites list starts
        // with this one entry.
        runBlocking { Library.add(app.db, listOf(Library.LibPick(url = "https://learn.example/en/reading", title = "大学英语 精读文章选"))) }
        rule.onNodeWithText("学习库").performClick()
        rule.onNodeWithText("我的收藏").performClick()
        waitFor("大学英语 精读文章选")
        rule.onNodeWithContentDescription("移除收藏").performClick()
        // The removal only happens after this confirmation.
        rule.onNodeWithText("移除").performClick()
        waitFor("已取消收藏")
        rule.onNodeWithText("好").performClick()
        rule.onNodeWithText("大学英语 精读文章选").assertDoesNotExist()
        // With the only favourite gone, the empty-list text shows.
        rule.onNodeWithText("还没有收藏", substring = true).assertIsDisplayed()
    }

    @Test fun theCatalogListsItemsByCourseAndAddsTickedOnes() {
        rule.onNodeWithText("学习库").performClick()
        rule.onNodeWithText("资源目录").performClick()
        waitFor("程序设计")
        rule.onNodeWithText("程序设计").performClick()
        rule.onNodeWithText("C 语言 指针入门").performClick()
        rule.onNodeWithText("程序设计 课后编程题").performClick()
        // The button's count follows the ticked items: two here.
        rule.onNodeWithText("加入我的课单（2）").performClick()
        waitFor("已加 2 条，可在学习库的「我的收藏」查看")
        // Each added item now offers 移出.
        assertEquals(2, rule.onAllNodes(hasText("移出")).fetchSemanticsNodes().size)
    }
}
