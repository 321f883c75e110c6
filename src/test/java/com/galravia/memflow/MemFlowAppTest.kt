/*
 * Starts MainActivity with AI settings that point at AiStubServer and a per-test guide flag, then
 * checks the tab frame, the guided tour and the AI sheet. The tests get the view model from the
 * activity's ViewModelProvider so they can read cards and feedSession directly, alongside what the
 * screen shows. selectedTab reads the text under the one tab whose Selected semantics is true.
 * openAssistant opens the sheet and maps its "当前卡片：" line back to a card in the view model, or
 * returns null when the sheet has no card. The expected replies follow the stub server's fixed
 * answer formats, so the waits match exact strings.
 */
package com.galravia.memflow

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import com.galravia.memflow.data.AiSettings
import com.galravia.memflow.data.MemoryCard
import com.galravia.memflow.data.MemoryStore
import com.galravia.memflow.stubs.AiStubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** MemFlowApp's frame through MainActivity: the tabs, the guide, and the AI sheet against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class MemFlowAppTest {
    private val ai = AiStubServer()
    private val store get() = MemoryStore(RuntimeEnvironment.getApplication())

    private val app = AppHarness()

    @After
    fun tearDown() {
        app.finish()
        ai.close()
    }

    private fun startApp(guideSeen: Boolean): AppHarness {
        runBlocking {
            store.saveAiSettings(AiSettings(baseUrl = ai.baseUrl, apiKey = ai.apiKey))
            store.saveLibraryGuideSeen(guideSeen)
        }
        return app.start().also { it.settle(10) }
    }

    /**
     * Returns the view model held in the activity's ViewModelStore, creating it if absent.
     */
    private fun viewModel(app: AppHarness) = ViewModelProvider(app.activity)[MemFlowViewModel::class.java]

    /**
     * single() fails the test if no tab, or more than one, is marked as selected.
     */
    private fun AppHarness.selectedTab(): String =
        below(tabs().single { it.config.getOrNull(SemanticsProperties.Selected) == true }).joinToString("").trim()

    /** Opens the AI sheet and returns the card it is on (null in plain Q&A). */
    private fun AppHarness.openAssistant(): MemoryCard? {
        click("AI 助手")
        waitUntil("sheet") { hasText("AI 对话") }
        // Without a "当前卡片：" line the sheet is in plain Q&A, and the function returns null.
        val title = texts().firstOrNull { it.startsWith("当前卡片：") }?.removePrefix("当前卡片：") ?: return null
        // Matches by title, so the first card with that title is taken.
        return viewModel(this).cards.value.first { it.title == title }
    }

    private fun AppHarness.send(prompt: String) {
        type("问 AI", prompt)
        click("发送", exact = true)
    }

    @Test
    fun firstStart_guideWalksTheTabs_thenStaysAwayUntilStartedFromSettings() {
        val app = startApp(guideSeen = false)
        app.waitUntil("guide on its own") { app.hasText("新手引导 1/10") }
        assertEquals(listOf("刷卡", "卡片库", "新建", "设置"), app.tabs().map { app.below(it).joinToString("").trim() })
        // With the guide not yet seen, the tour starts by itself on the 设置 tab; step 4 is on 新建.
        assertEquals("设置", app.selectedTab())

        repeat(3) { app.click("下一步") }
        assertTrue(app.texts().toString(), app.hasText("新手引导 4/10"))
        assertEquals("新建", app.selectedTab())
        app.click("上一步")
        assertTrue(app.hasText("新手引导 3/10"))
        assertEquals("设置", app.selectedTab())
        app.click("退出引导")
        assertFalse(app.hasText("新手引导"))
        // The seen flag is written asynchronously, so the store is polled.
        app.waitUntil("guide seen saved") { runBlocking { store.observeLibraryGuideSeen().first() } }

        // Every tab shows its screen once the guide is gone.
        listOf("卡片库", "新建", "刷卡", "设置").forEach { title ->
            app.openTab(title)
            assertEquals(title, app.selectedTab())
        }

        // The saved flag keeps the guide away after a restart until 操作引导 starts it again.
        app.restart()
        app.settle(10)
        assertFalse(app.hasText("新手引导"))
        app.openTab("设置")
        app.click("操作引导")
        assertTrue(app.hasText("新手引导 1/10"))
        // The last steps are on the feed, where "完成" ends the tour.
        repeat(9) { app.click("下一步") }
        // Nine 下一步 clicks from step 1 reach step 10 of 10.
        assertTrue(app.hasText("新手引导 10/10"))
        assertEquals("刷卡", app.selectedTab())
        app.click("完成")
        assertFalse(app.hasText("新手引导"))
    }

    @Test
    fun aiSheet_asksOnTheFeedCard_appendsTheLastAnswer_andRevisesTheCard() {
        val app = startApp(guideSeen = true)
        val vm = viewModel(app)
        // Nothing is seeded in this test; the wait relies on cards the app stores on its own at
        // start.
        app.waitUntil("feed card") { vm.cards.value.isNotEmpty() }
        val card = app.openAssistant() ?: error("the sheet should be on the feed's card; texts: ${app.texts()}")
        // In the feed, the sheet is on the session's current card.
        assertEquals(vm.feedSession.value?.currentCardId, card.id)

        app.send("为什么会这样？")
        app.waitUntil("answer") { app.hasText("关于卡片《${card.title}》：你问「为什么会这样？」") }
        val reply = app.texts().first { it.startsWith("关于卡片《") }

        app.send("把上面的回答加入卡片")
        app.waitUntil("supplement", 20_000) {
            // The supplement is the trimmed answer, a blank line, the "## AI 补充" heading, another
            // blank line, then the last reply as shown.
            vm.cards.value.first { it.id == card.id }.answer == "${card.answer.trim()}\n\n## AI 补充\n\n$reply"
        }
        app.waitUntil("ack", 20_000) { app.hasText("已把上一条 AI 回答追加到当前卡片。") }

        val before = vm.cards.value.first { it.id == card.id }
        app.send("修改卡片：只保留第一条要点")
        // Any change to the card counts; the checks below then require the folder to be kept and
        // the answer or title to differ.
        app.waitUntil("revised card", 20_000) { vm.cards.value.first { it.id == card.id } != before }
        val revised = vm.cards.value.first { it.id == card.id }
        assertEquals(card.folder, revised.folder)
        assertTrue(revised.answer, revised.answer != before.answer || revised.title != before.title)
    }

    @Test
    fun aiSheet_openComesBackAfterRestart_closedStaysClosed_plainQaOffTheFeed() {
        val app = startApp(guideSeen = true)
        val vm = viewModel(app)
        app.waitUntil("feed card") { vm.cards.value.isNotEmpty() }
        val card = app.openAssistant()!!
        // The open sheet's target card id is saved in the feed session; the restart restores the
        // sheet from there.
        app.waitUntil("session saved") { runBlocking { store.observeFeedSession().first() }.assistantTargetCardId == card.id }

        app.restart()
        app.waitUntil("sheet restored") { app.hasText("当前卡片：${card.title}") }
        app.click("关闭 AI 会话窗口")
        app.waitUntil("sheet closed") { !app.hasText("AI 对话") }
        // Closing is saved as well, so the next restart keeps the sheet shut.
        app.waitUntil("close saved") { !runBlocking { store.observeFeedSession().first() }.assistantOpen }
        app.restart()
        app.settle(10)
        assertFalse(app.hasText("AI 对话"))

        // Off the feed the sheet is plain Q&A.
        app.openTab("卡片库")
        assertEquals(null, app.openAssistant())
        assertTrue(app.hasText("普通问答模式"))
        app.send("什么是淬火")
        // "什么是淬火" is five characters, which the reply counts as 5 字.
        app.waitUntil("plain answer") { app.hasText("你问「什么是淬火」（5 字），这里没有关联卡片。") }
    }
}
