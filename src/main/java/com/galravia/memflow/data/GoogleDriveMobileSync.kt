package com.galravia.memflow.data

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.galravia.memflow.stubs.GoogleAuthorizationStub
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the exported bundle and the managed image files it names in the Drive app data folder,
 * through Drive's REST API (v3) with a Bearer token. The base address comes from the system
 * property memflow.drive.baseUrl, Google's own by default.
 */
class GoogleDriveMobileSync(private val context: Context) {
    /** Either a granted token, or a consent screen to launch before one is granted. */
    class Authorization(val token: String?, val pendingIntent: PendingIntent?)

    private val baseUrl: String
        get() = System.getProperty("memflow.drive.baseUrl", "https://www.googleapis.com").trimEnd('/')

    // Google's authorization client (Play services) is replaced by the stand-in in stubs/app, which grants the token.
    fun authorize(): Authorization {
        val answer = GoogleAuthorizationStub.authorize(listOf(DriveAppDataScope))
        return Authorization(answer.accessToken, if (answer.hasResolution()) answer.pendingIntent else null)
    }

    fun tokenFromAuthorizationResult(data: Intent?): String? = GoogleAuthorizationStub.tokenFromIntent(data)

    /** The bundle stored on Drive, or null before the first upload. */
    suspend fun downloadBundle(token: String, files: Map<String, String>): String? = withContext(Dispatchers.IO) {
        val id = files[BundleName] ?: return@withContext null
        request(token, "GET", "/drive/v3/files/$id?alt=media").toString(Charsets.UTF_8)
    }

    /** Uploads the managed images the bundle names that Drive lacks, then creates or updates the bundle. */
    suspend fun uploadBundle(token: String, bundleJson: String, files: Map<String, String>) = withContext(Dispatchers.IO) {
        for (ref in managedImageRefs(bundleJson)) {
            val file = File(context.filesDir, ref)
            if (file.exists() && ref !in files) {
                upload(token, null, ref, ImageAssetResolver.guessMimeType(context, ref), file.readBytes())
            }
        }
        upload(token, files[BundleName], BundleName, "application/json", bundleJson.toByteArray())
    }

    /** Downloads the managed images the bundle names that Drive holds and this device lacks. */
    suspend fun downloadImages(token: String, bundleJson: String, files: Map<String, String>) = withContext(Dispatchers.IO) {
        for (ref in managedImageRefs(bundleJson)) {
            val id = files[ref] ?: continue
            val file = File(context.filesDir, ref)
            if (!file.exists()) {
                file.parentFile?.mkdirs()
                file.writeBytes(request(token, "GET", "/drive/v3/files/$id?alt=media"))
            }
        }
    }

    // The managed images (assets/…) that the bundle's cards name.
    private fun managedImageRefs(bundleJson: String): List<String> {
        val cards = JSONObject(bundleJson).optJSONArray("cards") ?: JSONArray()
        return (0 until cards.length())
            .map { cards.optJSONObject(it)?.optString("imageUri").orEmpty() }
            .filter { it.startsWith("assets/") }
    }

    /** The app data folder's files, name to id: one listing serves a whole sync. */
    suspend fun listFiles(token: String): Map<String, String> = withContext(Dispatchers.IO) {
        val fields = URLEncoder.encode("files(id,name)", "UTF-8")
        val body = JSONObject(
            request(token, "GET", "/drive/v3/files?spaces=appDataFolder&pageSize=1000&fields=$fields").toString(Charsets.UTF_8),
        )
        val files = body.optJSONArray("files") ?: JSONArray()
        (0 until files.length()).associate { files.getJSONObject(it).let { f -> f.getString("name") to f.getString("id") } }
    }

    // Multipart upload: create when there is no id yet, otherwise update (PATCH) the file's content.
    private fun upload(token: String, id: String?, name: String, mimeType: String, content: ByteArray) {
        val boundary = "memflow_boundary"
        val metadata = JSONObject().put("name", name).put("mimeType", mimeType)
        if (id == null) metadata.put("parents", JSONArray().put("appDataFolder"))
        val body = ("--$boundary\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n$metadata\r\n" +
            "--$boundary\r\nContent-Type: $mimeType\r\n\r\n").toByteArray() + content + "\r\n--$boundary--\r\n".toByteArray()
        val path = if (id == null) "/upload/drive/v3/files?uploadType=multipart" else "/upload/drive/v3/files/$id?uploadType=multipart"
        request(token, if (id == null) "POST" else "PATCH", path, body, "multipart/related; boundary=$boundary")
    }

    private fun request(token: String, method: String, path: String, body: ByteArray? = null, contentType: String? = null): ByteArray {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            // HttpURLConnection has no PATCH; Google's APIs take it as an override header on POST.
            connection.requestMethod = if (method == "PATCH") "POST" else method
            if (method == "PATCH") connection.setRequestProperty("X-HTTP-Method-Override", "PATCH")
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
                connection.outputStream.use { it.write(body) }
            }
            val code = connection.responseCode
            if (code !in 200..299) {
                throw IllegalStateException("Google Drive 请求失败（HTTP $code）")
            }
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val BundleName = "memflow_bundle.json"
        const val DriveAppDataScope = "https://www.googleapis.com/auth/drive.appdata"
    }
}
