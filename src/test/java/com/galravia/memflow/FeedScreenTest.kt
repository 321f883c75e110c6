/*
 * Tests the 刷卡 feed by seeding the store before the app starts: startWith marks the guide as seen,
 * upserts the given cards, optionally saves a feed session, then starts the harness. The gesture
 * tests use double tap to reveal an answer or toggle a mark, and long press to edit a block, then
 * poll the store through stored() to see the result land. The folder test restarts the app to
 * check that the chosen folder persists in the feed session. The last test calls
 * parseMarkdownBlocks directly, with no UI.
 */
package com.galravia.memflow

import com.galravia.memflow.data.FeedSessionState
import com.galravia.memflow.data.MemoryCard
import com.galravia.memflow.data.MemoryStore
import com.galravia.memflow.ui.MarkdownBlock
import com.galravia.memflow.ui.parseMarkdownBlocks
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FeedScreenTest {
    private val app = AppHarness()
    private val store get() = MemoryStore(RuntimeEnvironment.getApplication())
    /**
     * The folder is given both as the single choice and as the list, so the feed holds only 测试甲
     * cards.
     */
    private val onlyA = FeedSessionState(selectedFolder = "测试甲", selectedFolders = listOf("测试甲"))

    private fun card(title: String, folder: String, mastery: Float) = MemoryCard(
        title = title, cueQuestion = "问$title", answer = "答$title", summary = "摘$title",
        folder = folder, mastery = mastery
    )

    /** Stores the cards (and a session) with the guide already seen, then starts the app on the feed. */
    private fun startWith(vararg cards: MemoryCard, session: FeedSessionState? = null) {
        runBlocking {
            store.saveLibraryGuideSeen(true)
            cards.forEach { store.upsertCard(it) }
            session?.let { store.saveFeedSession(it) }
        }
        app.start()
    }

    // A store write left pending on the main looper would hold the store's lock into the next test.
    @After
    fun finish() = app.finish()

    /**
     * First emission of the live cards, looked up by title; null when no live card has that title.
     */
    private fun stored(title: String) = runBlocking { store.observeCards().first().firstOrNull { it.title == title } }

    @Test
    fun revealThenGradeMovesToTheNextCardAndRaisesMastery() {
        startWith(card("甲一", "测试甲", 0.1f), card("甲二", "测试甲", 0.3f), session = onlyA)
        // 甲一 (mastery 0.1) is below 甲二 (0.3), so it is shown first.
        app.waitUntil("lowest mastery first") { app.hasText("甲一") && app.hasText("问甲一") }
        assertFalse(app.hasText("答甲一"))

        app.doubleTap(app.node("双击查看答案"))
        app.waitUntil("answer revealed") { app.hasText("答甲一") && app.hasText("摘甲一") }
        app.click("记得", exact = true)

        app.waitUntil("next card") { app.hasText("甲二") && !app.hasText("甲一") }
        assertFalse("the next card starts covered", app.hasText("答甲二"))
        app.waitUntil("review stored") { stored("甲一")?.reviewCount == 1 }
        // One 记得 takes 甲一's mastery from 0.1 to 0.36.
        assertEquals(0.36f, stored("甲一")!!.mastery, 0.001f)
    }

    @Test
    fun doubleTapOnTheCardTogglesItsMark() {
        startWith(card("甲一", "测试甲", 0f), session = onlyA)
        app.waitUntil("card") { app.hasText("甲一") }

        // A double tap on the title toggles the mark instead of revealing; the same gesture a
        // second time, below, clears it.
        app.doubleTap(app.node("甲一", exact = true))
        app.waitUntil("marked") { stored("甲一")?.isMarked == true }
        assertTrue(app.hasText("★ 待强化"))
        assertFalse("the face's double tap does not reveal", app.hasText("答甲一"))

        app.doubleTap(app.node("甲一", exact = true))
        app.waitUntil("unmarked") { stored("甲一")?.isMarked == false }
    }

    @Test
    fun longPressEditsABlockInPlaceAndSavesIt() {
        startWith(card("甲一", "测试甲", 0f), session = onlyA)
        app.waitUntil("card") { app.hasText("甲一") }
        app.doubleTap(app.node("双击查看答案"))
        app.waitUntil("answer revealed") { app.hasText("摘甲一") }

        app.longPress(app.node("摘甲一", exact = true))
        app.waitUntil("editing") { app.hasText("保存") }
        // Field index 1 is the block being edited; the checks below show that only the summary
        // changed.
        app.typeInField(1, "新摘要 **重点**")
        app.click("保存", exact = true)

        app.waitUntil("saved") { stored("甲一")?.summary == "新摘要 **重点**" }
        // The answer is untouched, so the save wrote back only the edited block.
        assertEquals("答甲一", stored("甲一")?.answer)
        // Back in read mode, the Markdown shows without its markers.
        app.waitUntil("read mode", timeoutMs = 20_000) { !app.hasText("保存") && app.hasText("新摘要 重点") }
    }

    @Test
    fun choosingAFolderNarrowsTheFeedAndSurvivesARestart() {
        // No session is saved here, so the feed opens on its default folder choice; the "/" waits
        // for the position counter.
        startWith(card("甲一", "测试甲", 0f), card("乙一", "测试乙", 0.5f))
        app.waitUntil("feed") { app.hasText("刷卡选项") && app.hasText("/") }

        app.click("刷卡选项")
        app.waitUntil("options") { app.hasText("测试乙") && app.hasText("随机刷") }
        app.click("测试乙", exact = true)
        // 测试乙 holds one card, so the counter reads 1 / 1.
        app.waitUntil("narrowed") { app.hasText("乙一") && app.hasText("1 / 1") && app.hasText("开始刷 测试乙") }

        app.restart()
        app.waitUntil("restored") { app.hasText("乙一") && app.hasText("1 / 1") }
        assertEquals("测试乙", runBlocking { store.observeFeedSession().first().selectedFolder })
    }

    @Test
    fun markdownParserSplitsTheBlockKinds() {
        // Three newlines after 第二行 give Blank(2); the - and * lines join into one list, the two >
        // lines into one quote, the fence keeps the code line's leading spaces, and the image
        // yields its alt text and URL.
        val text = "# 标题\n段落 **粗**\n第二行\n\n\n- 一\n* 二\n> 引用\n> 续\n```\n  code\n```\n![图](file:///a.png)"
        assertEquals(
            listOf(
                MarkdownBlock.Heading(1, "标题"),
                MarkdownBlock.Paragraph("段落 **粗**\n第二行"),
                MarkdownBlock.Blank(2),
                MarkdownBlock.BulletList(listOf("一", "二")),
                MarkdownBlock.Quote("引用\n续"),
                MarkdownBlock.CodeFence("  code"),
                MarkdownBlock.Image("图", "file:///a.png"),
            ),
            parseMarkdownBlocks(text)
        )
    }
}
