/*
 * Drives MainActivity's 设置 tab through AppHarness and checks that appearance, AI and Drive choices
 * take effect and survive a restart. openSettings reaches the tab, by default first saving the
 * library guide as seen and starting the shared harness, and tearDown finishes that harness after
 * each test. The AI test points the app at an AiStubServer, and the Drive test points it at a
 * DriveStubServer through a system property, judging sync by that server's stored bundle and
 * request count.
 */
package com.galravia.memflow

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import com.galravia.memflow.data.AiSettings
import com.galravia.memflow.data.MemoryCard
import com.galravia.memflow.data.MemoryStore
import com.galravia.memflow.stubs.AiStubServer
import com.galravia.memflow.stubs.DriveStubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The 设置 tab as MainActivity shows it: appearance, AI settings with the connection test, the Drive section. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * A getter, so each use builds a new MemoryStore on the Robolectric application.
     */
    private val store get() = MemoryStore(RuntimeEnvironment.getApplication())
    private val darkText = Color(0xFFEAF0FF)

    private val app = AppHarness()

    @After
    fun tearDown() {
        app.finish()
    }

    /**
     * The default runs only when no harness is passed: it saves the guide as seen, then starts the
     * shared harness, while callers after restart() pass the restarted harness instead.
     */
    private fun openSettings(h: AppHarness = app.also { runBlocking { store.saveLibraryGuideSeen(true) } }.start()): AppHarness {
        h.settle()
        h.openTab("设置")
        h.waitUntil("settings shown") { h.hasText("外观") }
        return h
    }

    /** The colour the theme gives a plain text (laid out first: nothing else lays compose out here). */
    private fun AppHarness.textColor(text: String): Color? {
        // Depth-first search from the given view for the first view that implements
        // ViewRootForTest.
        fun root(v: View): ViewRootForTest? =
            v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
        // Lays the Compose host out so the text has a current layout, and the !! fails the test
        // when no host is found.
        root(activity.window.decorView)!!.measureAndLayoutForTest()
        val layouts = mutableListOf<TextLayoutResult>()
        node(text, exact = true).config[SemanticsActions.GetTextLayoutResult].action!!.invoke(layouts)
        // Null when the action gave no layout or more than one, so a colour check then fails.
        return layouts.singleOrNull()?.layoutInput?.style?.color
    }

    /** Opens the card in its folder in the 卡片库 tab and deletes it. */
    private fun AppHarness.deleteInLibrary(folder: String, title: String) {
        openTab("卡片库")
        waitUntil("library") { hasText(folder) }
        click(folder, exact = true)
        click(title, exact = true)
        waitUntil("card open") { hasText("文件夹：") }
        click("删除", exact = true)
    }

    @Test
    fun darkThemeAndHiddenAiButtonApplyAndSurviveARestart() {
        val h = openSettings()
        // The starting theme must not already give the dark colour, or the later wait would prove
        // nothing.
        assertNotEquals(darkText, h.textColor("外观"))
        assertTrue(h.hasText("AI 助手"))
        h.click("深色", exact = true)
        h.click("显示 AI 悬浮按钮")
        h.waitUntil("dark and hidden") { h.textColor("外观") == darkText && !h.hasText("AI 助手") }

        openSettings(h.restart())
        h.waitUntil("still dark") { h.textColor("外观") == darkText }
        assertFalse(h.hasText("AI 助手"))
    }

    @Test
    fun savedAiSettingsSurviveARestart_andTheConnectionTestReportsAnswerOrError() = AiStubServer().use { ai ->
        val h = openSettings()
        h.type("Base URL", ai.baseUrl)
        h.type("API Key", ai.apiKey)
        h.click("保存 AI 设置")
        h.waitUntil("saved") { h.hasText("AI 设置已保存") }

        openSettings(h.restart())
        h.waitUntil("loaded") { h.hasText(ai.baseUrl) && h.hasText(ai.apiKey) }
        h.click("测试连接")
        // 连接成功： is 5 characters, so length > 5 needs some answer text after the prefix.
        h.waitUntil("answer") { h.texts().any { it.startsWith("连接成功：") && it.length > 5 } }
        // AiStubServer answers 401 to any key but its own.
        h.type("API Key", "wrong-key")
        h.click("测试连接")
        h.waitUntil("error") { h.hasText("连接失败：") }

        h.click("一键填入通义默认值")
        // The defaults replace Base URL and vision model but keep the typed key.
        assertTrue(h.hasText(AiSettings().baseUrl) && h.hasText(AiSettings().visionModel) && h.hasText("wrong-key"))
    }

    @Test
    fun connectSyncsAndShowsTheTime_turningSyncOffStopsTheAutomaticSync() = DriveStubServer().use { drive ->
        System.setProperty("memflow.drive.baseUrl", drive.baseUrl)
        try {
            val h = app
            runBlocking {
                store.saveLibraryGuideSeen(true)
                // Two cards, so that one is deleted while sync is on and the other while it is
                // off.
                store.upsertCard(MemoryCard(title = "车刀角度", cueQuestion = "前角？", answer = "答", folder = "车工"))
                store.upsertCard(MemoryCard(title = "切削用量", cueQuestion = "三要素？", answer = "答", folder = "车工"))
            }
            openSettings(h.start())
            assertTrue(h.hasText("上次同步：尚未同步"))
            h.click("连接 Google Drive")
            h.waitUntil("uploaded") { drive.bundle?.contains("车刀角度") == true && h.hasText("自动同步：已开启") && !h.hasText("尚未同步") }

            // While sync is on, a deletion reaches Drive even when the tab is left at once.
            h.deleteInLibrary("车工", "切削用量")
            h.openTab("设置")
            h.waitUntil("deletion pushed") { drive.bundle?.contains("切削用量") == false }

            h.click("关闭自动同步")
            h.waitUntil("sync off") { h.hasText("自动同步：未开启") }
            // Snapshot of all requests the server has seen, authorized or not, taken once sync is
            // off.
            val sent = drive.requestCount.get()
            h.deleteInLibrary("车工", "车刀角度")
            // Polls the store until the card is in the trash, so the deletion is finished before
            // the count is compared.
            h.waitUntil("trashed") { runBlocking { store.observeTrashCards().first() }.any { it.title == "车刀角度" } }
            h.settle()
            // An unchanged count means no request reached Drive after sync was turned off.
            assertEquals(sent, drive.requestCount.get())
            assertTrue(drive.bundle!!.contains("车刀角度"))
        } finally {
            System.clearProperty("memflow.drive.baseUrl")
        }
    }
}
