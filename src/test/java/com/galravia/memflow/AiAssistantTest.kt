/*
 * Runs two Robolectric tests that start MainActivity through AppHarness and call the view model's
 * AI functions directly with runBlocking. The checks are against the text and errors that
 * AiStubServer answers with. startApp saves the stub's URL and key to the store after the harness
 * has cleared it but before the activity starts. It then waits until the view model's aiSettings
 * flow carries that URL, so no call runs with default settings. tearDown finishes the app before
 * closing the server.
 */
package com.galravia.memflow

import androidx.lifecycle.ViewModelProvider
import com.galravia.memflow.ai.AiConversationMessage
import com.galravia.memflow.data.AiSettings
import com.galravia.memflow.data.MemoryCard
import com.galravia.memflow.data.MemoryStore
import com.galravia.memflow.stubs.AiStubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO

/** The AI jobs through MainActivity's view model and OpenAiCompatibleAiAssistant, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AiAssistantTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own server and harness.
     */
    private val ai = AiStubServer()
    /**
     * Its first line is the title the draft test expects; the expected summary is the second
     * line's first sentence without the full stop.
     */
    private val material = "光合作用\n植物利用光能把二氧化碳和水合成有机物。同时释放氧气。"

    /**
     * Built as a field, so its store clearing runs before startApp saves settings.
     */
    private val app = AppHarness()

    // finish() lets a store write that the view model's startup left on the main looper land: else it holds
    // the store's lock into the next test, whose first edit then waits forever.
    @After
    fun tearDown() {
        app.finish()
        ai.close()
    }

    /** Starts the app with the stub saved as the AI service and returns the view model MainActivity built. */
    private fun startApp(): MemFlowViewModel {
        // The settings go in before app.start(), so the view model's first load can already read
        // them.
        runBlocking {
            MemoryStore(RuntimeEnvironment.getApplication()).saveAiSettings(AiSettings(baseUrl = ai.baseUrl, apiKey = ai.apiKey))
        }
        app.start()
        val viewModel = ViewModelProvider(app.activity)[MemFlowViewModel::class.java]
        // The stored settings reach the view model asynchronously; without this wait the first AI
        // call could use defaults.
        app.waitUntil("saved AI settings") { viewModel.aiSettings.value.baseUrl == ai.baseUrl }
        return viewModel
    }

    @Test
    fun createCardWithAi_ocrGenerateConverse() {
        val viewModel = startApp()

        // A 3×2 PNG encoded in memory; the expected OCR text echoes its size and its byte count
        // from png.size.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val ocr = runBlocking { viewModel.ocrImage("data:image/png;base64," + Base64.getEncoder().encodeToString(png)) }
        assertTrue(ocr, ocr.startsWith("PNG 图片，3×2 像素，${png.size} 字节"))

        // The second argument is empty; the helper note must count all material.length characters
        // of the material.
        val draft = runBlocking { viewModel.generateDraft(material, "") }
        assertEquals("光合作用", draft.title)
        assertTrue(draft.answer, draft.answer.contains("二氧化碳和水合成有机物"))
        assertEquals("植物利用光能把二氧化碳和水合成有机物", draft.summary)
        assertTrue(draft.tags.toString(), draft.tags.contains("光合作用"))
        assertEquals("草稿依据 ${material.length} 字素材生成。", draft.helperNote)

        // A turn with no material works from the earlier user turns; the message itself is sent once.
        val message = "把重点放在氧气上"
        // The history already ends with the current message; the reply must name 《叶绿体》, which
        // comes only from the earlier user turn's first line.
        val history = listOf(
            AiConversationMessage("user", "叶绿体\n叶绿体是光合作用的场所。"),
            AiConversationMessage("assistant", "好的"),
            AiConversationMessage("user", message),
        )
        // Both text arguments are empty, so the draft can only be rebuilt from the history.
        val turn = runBlocking { viewModel.converseToDraft(message, "", "", draft, history) }
        assertTrue(turn.reply, turn.reply.startsWith("按「$message」整理成了《叶绿体》"))
        assertEquals("叶绿体", turn.draft.title)
        assertEquals("叶绿体是光合作用的场所", turn.draft.summary)
    }

    @Test
    fun chatSheetAndConnectionTest_repliesAndErrors() {
        val viewModel = startApp()
        val card = MemoryCard(id = 7, title = "光合作用", cueQuestion = "光合作用的产物？", answer = "有机物和氧气")
        val question = "它放出什么气体？"
        val history = listOf(AiConversationMessage("user", question))

        // The only history entry is the current question, and the reply reports 0 earlier turns,
        // so the last user message is not counted.
        val withCard = runBlocking { viewModel.chatWithCard(question, card, history) }
        assertTrue(withCard, withCard.startsWith("关于卡片《光合作用》：你问「$question」。卡片答案开头是「有机物和氧气」"))
        assertTrue(withCard, withCard.contains("此前 0 条对话"))
        val plain = runBlocking { viewModel.chatWithCard(question, null, history) }
        // 8 is the character count of the question, including the full-width question mark.
        assertTrue(plain, plain.startsWith("你问「$question」（8 字），这里没有关联卡片"))

        // A base URL with a trailing slash still connects, and the reply echoes the requested
        // model name.
        val ok = runBlocking { viewModel.testAiConnection(AiSettings(baseUrl = ai.baseUrl + "/", apiKey = ai.apiKey, model = "qwen-plus")) }
        assertTrue(ok.toString(), ok.getOrThrow().contains("模型 qwen-plus"))

        // The service's HTTP 401 body ends up in the failure's message rather than being thrown
        // out of the call.
        val wrongKey = runBlocking { viewModel.testAiConnection(AiSettings(baseUrl = ai.baseUrl, apiKey = "wrong")) }
        assertEquals("AI 服务返回 HTTP 401：Incorrect API key provided.", wrongKey.exceptionOrNull()?.message)
        // A key of only a space fails with the fill-in-your-key message, not an HTTP error.
        val noKey = runBlocking { viewModel.testAiConnection(AiSettings(baseUrl = ai.baseUrl, apiKey = " ")) }
        assertEquals("请先在设置中填写 API Key。", noKey.exceptionOrNull()?.message)
    }
}
