// STAND-IN for the OpenAI-compatible model server (no model can run here): answers computed from each request.
package com.galravia.memflow.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.zip.CRC32

/**
 * POST /v1/chat/completions on loopback with `Authorization: Bearer {apiKey}` (else 401, OpenAI error JSON).
 * A request with an image_url part is OCR; one with response_format json_object is a card draft
 * (material and request read from the client's 【素材】/【当前草稿】/【要求】 sections); anything else is chat.
 */
class AiStubServer(val apiKey: String = "stub-key") : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/v1/chat/completions") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        start()
    }

    /** e.g. http://127.0.0.1:PORT/v1 — the value to put in the app's AI Base URL setting. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/v1"

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $apiKey") {
            return reply(exchange, 401, error("Incorrect API key provided.", "invalid_api_key"))
        }
        if (exchange.requestMethod != "POST") return reply(exchange, 405, error("Use POST.", "method_not_allowed"))
        val request = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        val messages = request.getJSONArray("messages")
        val all = List(messages.length()) { messages.getJSONObject(it) }
        val imageUrl = all.mapNotNull { it.optJSONArray("content") }.flatMap { parts -> List(parts.length()) { parts.getJSONObject(it) } }
            .firstOrNull { it.optString("type") == "image_url" }?.getJSONObject("image_url")?.getString("url")
        val model = request.getString("model")
        val content = when {
            imageUrl != null -> ocr(imageUrl)
            request.optJSONObject("response_format")?.optString("type") == "json_object" -> draft(all).toString()
            else -> chat(all, model)
        }
        val message = JSONObject().put("role", "assistant").put("content", content)
        reply(exchange, 200, JSONObject().put("id", "chatcmpl-stub-${System.nanoTime()}").put("object", "chat.completion")
            .put("model", model).put("choices", JSONArray().put(JSONObject().put("index", 0).put("message", message).put("finish_reason", "stop"))))
    }

    private fun error(message: String, code: String) =
        JSONObject().put("error", JSONObject().put("message", message).put("type", "invalid_request_error").put("code", code))

    private fun reply(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun texts(messages: List<JSONObject>, role: String) =
        messages.filter { it.optString("role") == role && it.opt("content") is String }.map { it.getString("content") }

    private fun section(text: String, name: String): String =
        Regex("【$name】\\n([\\s\\S]*?)(?=\\n\\n【|$)").find(text)?.groupValues?.get(1)?.trim().orEmpty()

    /** Reads the data URL's mime type and bytes; PNG width/height come from the IHDR chunk. */
    private fun ocr(dataUrl: String): String {
        val mime = dataUrl.substringAfter("data:").substringBefore(';')
        val bytes = Base64.getDecoder().decode(dataUrl.substringAfter("base64,"))
        val crc = CRC32().apply { update(bytes) }.value
        val size = if (mime == "image/png" && bytes.size >= 24) {
            fun int(at: Int) = (at until at + 4).fold(0) { acc, i -> (acc shl 8) or (bytes[i].toInt() and 0xff) }
            "，${int(16)}×${int(20)} 像素"
        } else ""
        return "${mime.substringAfter('/').uppercase()} 图片$size，${bytes.size} 字节，校验 ${"%08x".format(crc)}"
    }

    /** Builds the card from the material (else earlier user turns, else the current draft's answer, else the request). */
    private fun draft(messages: List<JSONObject>): JSONObject {
        val users = texts(messages, "user")
        val last = users.last()
        val request = section(last, "要求").ifBlank { last }
        val current = section(last, "当前草稿").takeIf { it.startsWith("{") }?.let(::JSONObject)
        val basis = section(last, "素材").ifBlank { users.dropLast(1).joinToString("\n") }
            .ifBlank { current?.optString("answer").orEmpty() }.ifBlank { request }
        val lines = basis.lines().map { it.trim().trimStart('#', '-', '*', ' ') }.filter { it.isNotBlank() }
        val title = lines.first().take(18)
        // The first line is the title; the sentences come from the rest when there is a rest.
        val body = if (lines.size > 1) lines.drop(1).joinToString("\n") else basis
        val sentences = body.split(Regex("[。！？!?.\\n]")).map { it.trim() }.filter { it.isNotBlank() }
        val tags = Regex("[\\p{L}\\p{N}]{2,}").findAll(basis).map { it.value.take(8) }.distinct().take(3).toList()
        return JSONObject()
            .put("reply", "按「${request.take(40)}」整理成了《$title》（素材 ${basis.length} 字，${sentences.size} 句）。")
            .put("title", title)
            .put("cueQuestion", "「$title」的要点是什么？")
            .put("answer", body.lines().filter { it.isNotBlank() }.take(5).joinToString("\n") { "- $it" })
            .put("summary", sentences.first().take(40))
            .put("pitfall", if (sentences.size > 1) "别把「${sentences.last().take(20)}」当成「${sentences.first().take(20)}」。" else "别只记「$title」这几个字。")
            .put("tags", JSONArray(tags))
            .put("helperNote", "草稿依据 ${basis.length} 字素材生成。")
    }

    /** Answers with the question and, when the system prompt carries a card, its title. */
    private fun chat(messages: List<JSONObject>, model: String): String {
        val question = texts(messages, "user").last()
        val system = texts(messages, "system").joinToString("\n")
        val title = Regex("标题：(.*)").find(system)?.groupValues?.get(1)?.trim()
        val context = "（模型 $model，此前 ${messages.count { it.optString("role") != "system" } - 1} 条对话）"
        return if (title != null) {
            val answer = Regex("答案：(.*)").find(system)?.groupValues?.get(1).orEmpty()
            "关于卡片《$title》：你问「$question」。卡片答案开头是「${answer.take(30)}」。$context"
        } else {
            "你问「$question」（${question.length} 字），这里没有关联卡片。$context"
        }
    }
}
