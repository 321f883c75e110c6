// Host stand-in for Google Drive's REST API (v3): the files list/get and multipart create/update calls GoogleDriveMobileSync makes, on loopback, storing files in memory.
package com.galravia.memflow.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

class DriveStubServer(val token: String = GoogleAuthorizationStub.GRANTED_TOKEN) : AutoCloseable {
    class StoredFile(val name: String, var content: ByteArray)

    private val files = linkedMapOf<String, StoredFile>()
    private val nextId = AtomicInteger(1)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange -> exchange.use { handle(it) } }
        start()
    }

    /** The value for the system property memflow.drive.baseUrl. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** Every request that reached the server, authorized or not. */
    val requestCount = AtomicInteger(0)

    /** The stored memflow_bundle.json; setting it stores it as if another device had uploaded it. */
    var bundle: String?
        get() = synchronized(files) { files.values.firstOrNull { it.name == BundleName }?.content?.toString(Charsets.UTF_8) }
        set(value) = synchronized(files) {
            val file = files.values.firstOrNull { it.name == BundleName }
            if (file != null) file.content = value!!.toByteArray() else putFile(BundleName, value!!.toByteArray())
        }

    /** Stores a file as if another device had uploaded it. */
    fun putFile(name: String, content: ByteArray) = synchronized(files) { files["f${nextId.getAndIncrement()}"] = StoredFile(name, content) }

    fun fileNames(): List<String> = synchronized(files) { files.values.map { it.name } }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        requestCount.incrementAndGet()
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $token") {
            return reply(exchange, 401, JSONObject().put("error", JSONObject().put("code", 401).put("message", "Invalid Credentials")).toString().toByteArray())
        }
        val path = exchange.requestURI.path
        val method = exchange.requestHeaders.getFirst("X-HTTP-Method-Override") ?: exchange.requestMethod
        synchronized(files) {
            when {
                // Lists every stored file with only id and name and ignores any query string,
                // whereas real Drive files.list applies the q filter and pages its results.
                method == "GET" && path == "/drive/v3/files" -> {
                    val list = JSONArray()
                    files.forEach { (id, f) -> list.put(JSONObject().put("id", id).put("name", f.name)) }
                    reply(exchange, 200, JSONObject().put("files", list).toString().toByteArray())
                }
                // Returns the raw content whatever the query says, whereas real Drive files.get
                // returns metadata unless alt=media is given.
                method == "GET" && path.startsWith("/drive/v3/files/") -> {
                    // A missing id gets an empty JSON object here, where Drive sends an error
                    // body.
                    val file = files[path.substringAfterLast('/')] ?: return reply(exchange, 404, "{}".toByteArray())
                    reply(exchange, 200, file.content)
                }
                path.startsWith("/upload/drive/v3/files") && (method == "POST" || method == "PATCH") -> {
                    val (metadata, content) = parseMultipart(exchange)
                    val id = path.removePrefix("/upload/drive/v3/files").trim('/').ifEmpty { null }
                    val stored = if (id == null) {
                        "f${nextId.getAndIncrement()}".also { files[it] = StoredFile(metadata.getString("name"), content) }
                    } else {
                        (files[id] ?: return reply(exchange, 404, "{}".toByteArray())).content = content
                        id
                    }
                    reply(exchange, 200, JSONObject().put("id", stored).put("name", files[stored]!!.name).toString().toByteArray())
                }
                else -> reply(exchange, 400, "{}".toByteArray())
            }
        }
    }

    // multipart/related: a JSON metadata part, then the media part.
    private fun parseMultipart(exchange: HttpExchange): Pair<JSONObject, ByteArray> {
        val boundary = exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=").trim('"')
        val raw = exchange.requestBody.readBytes().toString(Charsets.ISO_8859_1)
        val parts = raw.split("--$boundary").drop(1).dropLast(1).map { it.substringAfter("\r\n\r\n").removeSuffix("\r\n") }
        return JSONObject(parts[0].toByteArray(Charsets.ISO_8859_1).toString(Charsets.UTF_8)) to parts[1].toByteArray(Charsets.ISO_8859_1)
    }

    private fun reply(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private companion object {
        const val BundleName = "memflow_bundle.json"
    }
}
