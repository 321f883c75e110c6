/*
 * Sends prompts to an OpenAI-style chat completions service for image OCR, card draft generation,
 * draft revision, free chat and connection tests. Every public method builds a message array
 * through messages and sends it through complete, which validates the settings and POSTs on the IO
 * dispatcher. The two draft paths ask for a JSON object, cut the reply down to its outermost
 * braces with extractJson, and map the fields with parseDraft. No state is kept between calls,
 * because the settings arrive with each request.
 */
package com.galravia.memflow.ai

import com.galravia.memflow.data.AiSettings
import com.galravia.memflow.data.MemoryCard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Talks to any OpenAI-compatible chat completions endpoint (Tongyi by default). Draft requests ask
 * for a JSON object (response_format json_object) and are parsed into AiCardDraft.
 */
class OpenAiCompatibleAiAssistant : AiAssistant {
    /**
     * The single user turn has two content parts: the image as a data-URL part, then the
     * instruction. It goes to visionModel rather than model.
     */
    override suspend fun ocrImage(imageDataUrl: String, settings: AiSettings): String {
        val content = JSONArray()
            .put(JSONObject().put("type", "image_url").put("image_url", JSONObject().put("url", imageDataUrl)))
            .put(JSONObject().put("type", "text").put("text", "请识别图片中的全部文字，按原有顺序输出纯文本，不要解释。"))
        val messages = JSONArray().put(JSONObject().put("role", "user").put("content", content))
        return complete(settings, settings.visionModel, messages).trim()
    }

    /**
     * DRAFT_PROMPT is the system turn and no history is sent. If the text inside the braces is not
     * valid JSON, org.json throws here.
     */
    override suspend fun generate(rawInput: String, imageUri: String?, settings: AiSettings): AiCardDraft {
        val prompt = "【素材】\n$rawInput\n\n【要求】\n请根据素材生成一张适合碎片记忆的知识卡。"
        return parseDraft(JSONObject(extractJson(complete(settings, settings.model, messages(DRAFT_PROMPT, emptyList(), prompt), json = true))))
    }

    /**
     * max_tokens is capped at 32. Blank settings or a non-2xx status arrive as exceptions from
     * complete, so any returned string means the round trip worked.
     */
    override suspend fun testConnection(settings: AiSettings): String =
        complete(settings, settings.model, messages(null, emptyList(), "连接测试：请用一句话回复。"), maxTokens = 32).trim()

    override suspend fun converseToDraft(
        userMessage: String,
        rawInput: String,
        imageUri: String?,
        currentDraft: AiCardDraft,
        history: List<AiConversationMessage>,
        settings: AiSettings
    ): AiConversationResult {
        // The current draft is embedded as JSON text in the user turn, so the model edits it
        // instead of starting from nothing.
        val draftJson = JSONObject()
            .put("title", currentDraft.title).put("cueQuestion", currentDraft.cueQuestion)
            .put("answer", currentDraft.answer).put("summary", currentDraft.summary)
            .put("pitfall", currentDraft.pitfall).put("tags", JSONArray(currentDraft.tags))
        val prompt = "【素材】\n$rawInput\n\n【当前草稿】\n$draftJson\n\n【要求】\n$userMessage"
        // One object carries both parts: reply is read on the next line and parseDraft reads the
        // card fields. A missing reply becomes an empty string through optString.
        val result = JSONObject(extractJson(complete(settings, settings.model, messages(DRAFT_PROMPT, withoutLast(history, userMessage), prompt), json = true)))
        return AiConversationResult(reply = result.optString("reply"), draft = parseDraft(result))
    }

    override suspend fun chat(
        userMessage: String,
        currentCard: MemoryCard?,
        history: List<AiConversationMessage>,
        settings: AiSettings
    ): String {
        // With a card, its title, cue question, answer, summary and pitfall are inlined into the
        // system prompt. Without one, a generic prompt is used.
        val system = if (currentCard == null) {
            "你是 MemFlow 的学习助手，请简洁地用中文回答问题。"
        } else {
            "你是 MemFlow 的学习助手，请结合当前卡片简洁地用中文回答。\n当前卡片：\n标题：${currentCard.title}\n" +
                "提示问题：${currentCard.cueQuestion}\n答案：${currentCard.answer}\n摘要：${currentCard.summary}\n易错点：${currentCard.pitfall}"
        }
        return complete(settings, settings.model, messages(system, withoutLast(history, userMessage), userMessage)).trim()
    }

    // Callers pass a history that may already end with the message being sent; it goes out once.
    private fun withoutLast(history: List<AiConversationMessage>, userMessage: String) =
        if (history.lastOrNull()?.let { it.role == "user" && it.content == userMessage } == true) history.dropLast(1) else history

    /**
     * The order is an optional system turn, then history with blank entries dropped, then the new
     * user turn. Any role other than "assistant" is sent as "user", so a "system" entry in history
     * becomes a user turn.
     */
    private fun messages(system: String?, history: List<AiConversationMessage>, user: String): JSONArray {
        val out = JSONArray()
        if (system != null) out.put(JSONObject().put("role", "system").put("content", system))
        history.filter { it.content.isNotBlank() }.forEach {
            out.put(JSONObject().put("role", if (it.role == "assistant") "assistant" else "user").put("content", it.content))
        }
        return out.put(JSONObject().put("role", "user").put("content", user))
    }

    private suspend fun complete(
        settings: AiSettings,
        model: String,
        messages: JSONArray,
        json: Boolean = false,
        maxTokens: Int? = null
    ): String = withContext(Dispatchers.IO) {
        // Both checks run before any connection opens and throw IllegalStateException, not
        // IOException.
        if (settings.baseUrl.isBlank()) throw IllegalStateException("请先在设置中填写 AI Base URL。")
        if (settings.apiKey.isBlank()) throw IllegalStateException("请先在设置中填写 API Key。")
        val body = JSONObject().put("model", model).put("messages", messages)
        if (json) body.put("response_format", JSONObject().put("type", "json_object"))
        if (maxTokens != null) body.put("max_tokens", maxTokens)
        val connection = URL(settings.baseUrl.trim().trimEnd('/') + "/chat/completions").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 120_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Authorization", "Bearer ${settings.apiKey.trim()}")
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            // The error stream can be null, in which case the safe calls and orEmpty yield "".
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                // A body like {"error":{"message":"quota"}} yields "quota". Any other body yields
                // its first 300 characters.
                val serverMessage = runCatching { JSONObject(text).getJSONObject("error").getString("message") }
                    .getOrDefault(text.take(300))
                throw IOException("AI 服务返回 HTTP $status：$serverMessage")
            }
            // Only the first choice is read, and a missing content field yields "".
            JSONObject(text).getJSONArray("choices").getJSONObject(0).getJSONObject("message").optString("content")
        } finally {
            connection.disconnect()
        }
    }

    // Models sometimes wrap the object in ``` fences or a sentence; keep the outermost braces.
    private fun extractJson(content: String): String {
        // Example: "```json\n{\"a\":1}\n```" gives start 8 and end 15, leaving {"a":1}.
        val start = content.indexOf('{')
        val end = content.lastIndexOf('}')
        // This covers a reply with no braces and one like "}{" where the last close comes before
        // the first open.
        if (start < 0 || end < start) throw IOException("AI 返回的内容不是 JSON：${content.take(200)}")
        return content.substring(start, end + 1)
    }

    private fun parseDraft(source: JSONObject): AiCardDraft {
        // tags may come as an array or as a delimited string. For example "a，b、c" splits into
        // three. A missing tags field gives [""], which the filter below removes.
        val tags = source.optJSONArray("tags")?.let { array -> List(array.length()) { array.optString(it) } }
            ?: source.optString("tags").split(',', '，', '、', '·')
        return AiCardDraft(
            title = source.optString("title"),
            cueQuestion = source.optString("cueQuestion"),
            answer = source.optString("answer"),
            summary = source.optString("summary"),
            pitfall = source.optString("pitfall"),
            quizQuestion = source.optString("quizQuestion"),
            tags = tags.map { it.trim() }.filter { it.isNotEmpty() },
            helperNote = source.optString("helperNote").ifBlank { null }
        )
    }

    private companion object {
        /**
         * The field list here matches the keys parseDraft and converseToDraft read. quizQuestion
         * is not named in it.
         */
        const val DRAFT_PROMPT = "你是 MemFlow 的制卡助手，把素材和用户的要求整理成一张适合碎片记忆的知识卡。" +
            "只输出一个 JSON 对象，字段：reply（对用户的简短回复）、title、cueQuestion（提示问题）、answer（答案，可用 Markdown）、" +
            "summary（一句话摘要）、pitfall（易错点）、tags（字符串数组）、helperNote（给用户的一句提示）。"
    }
}
