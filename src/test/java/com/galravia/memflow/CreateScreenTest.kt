/*
 * Drives the 新建 tab end to end through AppHarness, with AiStubServer answering the AI calls. Each
 * test first saves AI settings that point at the stub and marks the library guide as seen, then
 * starts the app and switches to the tab; only after that do the tests type, click and wait on
 * visible text. Results are checked in two places: on screen through hasText and texts, and in
 * storage through the first emission of observeCards. tearDown finishes the harness and then
 * closes the server after every test.
 */
package com.galravia.memflow

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.galravia.memflow.data.AiSettings
import com.galravia.memflow.data.MemoryStore
import com.galravia.memflow.stubs.AiStubServer
import java.io.File
import java.util.Base64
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
import org.robolectric.Shadows.shadowOf

/** The 新建 tab through MainActivity: folder, material, image and OCR, the talk with the stand-in AI, draft, save. */
@RunWith(RobolectricTestRunner::class)
class CreateScreenTest {
    private val ai = AiStubServer()
    /**
     * A getter, so each use builds a new MemoryStore over the application context instead of
     * holding one.
     */
    private val store get() = MemoryStore(RuntimeEnvironment.getApplication())

    private val app = AppHarness()

    @After
    fun tearDown() {
        app.finish()
        ai.close()
    }

    /**
     * apiKey defaults to the stub's own key; passing another value sends the AI calls down the
     * server's failure path. The settings are saved before start so the app has them from its
     * first frame.
     */
    private fun startCreate(apiKey: String = ai.apiKey): AppHarness {
        runBlocking {
            store.saveAiSettings(AiSettings(baseUrl = ai.baseUrl, apiKey = apiKey))
            store.saveLibraryGuideSeen(true)
        }
        app.start().settle(10)
        app.click("新建", exact = true)
        // The step heading only shows once the create screen has composed, so the wait marks that
        // the tab has opened.
        app.waitUntil("create screen") { app.hasText("1 选择文件夹") }
        return app
    }

    /**
     * Finds the node by its label text and walks up its parents until one carries the SetText
     * action, which is the editable field owning that label, then returns its current text; if no
     * ancestor is editable, the !! throws.
     */
    private fun AppHarness.fieldText(label: String): String {
        var n: SemanticsNode? = node(label, exact = true)
        while (n != null && n.config.getOrNull(SemanticsActions.SetText) == null) n = n.parent
        return n!!.config[SemanticsProperties.EditableText].text
    }

    @Test
    fun talkDraftAndSave_putTheSignedCardInTheNewFolder_andOpenTheFeed() {
        val app = startCreate()
        val material = "齿轮传动比等于从动轮齿数除以主动轮齿数。\n传动比大于一时减速增矩。"
        app.type("或输入新文件夹名", "机械原理")
        app.type("素材：", material)
        app.type("告诉 AI 你想要什么", "做成考试冲刺卡")
        app.click("发送", exact = true)
        // The reply quotes the prompt, so waiting for that quote confirms the stub answered this
        // message.
        app.waitUntil("reply") { app.hasText("按「做成考试冲刺卡」") }
        // The talk's reply leaves the draft fields alone; only 生成草稿 fills them.
        assertTrue(listOf("标题", "自测问题", "答案", "摘要", "易错点").all { app.fieldText(it).isEmpty() })

        app.click("生成草稿")
        // The draft is done only when the prompt text and 草稿依据 are both shown and the busy
        // indicator has gone, within 20 seconds.
        app.waitUntil("draft", 20_000) { app.hasText("请根据我们刚才的讨论") && app.hasText("草稿依据") && !app.hasText("AI 思考中") }
        app.type("创建者署名", "小林")
        app.click("保存到记忆流")

        // Saving is asynchronous, so the store is polled until a card appears in the new folder.
        app.waitUntil("saved", 20_000) { runBlocking { store.observeCards().first() }.any { it.folder == "机械原理" } }
        val card = runBlocking { store.observeCards().first() }.single { it.folder == "机械原理" }
        assertEquals("小林", card.createdBy)
        // The title must be a non-blank piece of the material, and the source text must keep the
        // material first and then the user's line from the talk.
        assertTrue(card.title, card.title.isNotBlank() && material.contains(card.title))
        assertTrue(card.sourceText, card.sourceText.startsWith(material) && card.sourceText.contains("我：做成考试冲刺卡"))
        app.waitUntil("feed") { app.hasText("已保存到你的记忆流") }
        assertFalse(app.hasText("1 选择文件夹"))
    }

    @Test
    fun emptyInputAndAiErrors_endInTheHelperNote() {
        // This key differs from the stub's, so the send further down ends in an error rather than
        // a reply.
        val app = startCreate(apiKey = "wrong-key")
        app.click("生成草稿")
        // These empty-input notes are checked straight after the click with no wait, so they must
        // appear in the same frame.
        assertTrue(app.hasText("请先和 AI 聊一聊你的想法。"))
        app.click("AI 修改")
        assertTrue(app.hasText("请先告诉 AI 你想怎么修改。"))
        app.click("图片 OCR")
        app.waitUntil("no image") { app.hasText("请先选择一张图片。") }

        app.type("告诉 AI 你想要什么", "帮我做卡")
        app.click("发送", exact = true)
        app.waitUntil("error note", 20_000) { app.hasText("AI 对话失败：") }
        assertTrue(app.hasText("帮我做卡"))
    }

    @Test
    fun pickedImage_isImported_andItsOcrTextIsAppendedToTheMaterial() {
        val app = startCreate()
        // A 1×1 PNG.
        val png = File(app.activity.cacheDir, "pick.png").apply {
            writeBytes(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="))
        }
        app.type("素材：", "已有笔记")
        app.click("选择图片")
        // Robolectric's shadow records the picker request; the test answers it itself with the PNG
        // file's Uri, as a chooser would.
        val activity = shadowOf(app.activity)
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        app.waitUntil("imported") { app.hasText("图片已导入") }
        // The imported copy's file name is not known, so the assets folder is searched for a file
        // with the same bytes.
        assertTrue(File(app.activity.filesDir, "assets").listFiles()!!.any { it.readBytes().contentEquals(png.readBytes()) })

        app.click("图片 OCR")
        app.waitUntil("ocr", 20_000) { app.hasText("已把图片文字补进素材区。") }
        val materialText = app.texts().first { it.startsWith("已有笔记") }
        // The OCR text goes after the existing material, separated by a blank line, and here it
        // starts with the format and pixel size.
        assertTrue(materialText, materialText.startsWith("已有笔记\n\nPNG 图片，1×1 像素"))
    }
}
