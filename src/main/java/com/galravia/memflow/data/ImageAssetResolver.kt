/*
 * Turns the different forms an image reference can take into one stored form, and copies local
 * images into a private assets folder under the app's files directory. The forms are content,
 * resource, file and web URIs, absolute paths, and paths relative to the files directory.
 * normalizeStoredReference is called first by every other public method; it rewrites any path
 * inside that folder as "assets/<relative path>" and passes other forms through.
 * resolveDisplayUri, openInputStream and guessMimeType then branch on the prefix of that
 * normalized string. ensureManagedAsset runs the copy on the IO dispatcher and returns the new
 * assets reference, or the normalized input when nothing was copied.
 */
package com.galravia.memflow.data

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File
import java.io.InputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ImageAssetResolver {
    private const val AssetsFolderName = "assets"

    /**
     * mkdirs runs on every call, so callers can write into the returned folder without creating it
     * first.
     */
    fun managedAssetsDir(context: Context): File {
        return File(context.filesDir, AssetsFolderName).apply { mkdirs() }
    }

    suspend fun ensureManagedAsset(context: Context, imageRef: String?): String? = withContext(Dispatchers.IO) {
        ensureManagedAssetBlocking(context, imageRef)
    }

    /**
     * Returns null for null or blank input; backslashes are turned into forward slashes only for
     * assets and plain-path results, while URI schemes are returned exactly as trimmed.
     */
    fun normalizeStoredReference(context: Context, imageRef: String?): String? {
        val raw = imageRef?.trim().orEmpty()
        if (raw.isBlank()) return null

        val slashNormalized = raw.replace('\\', '/')
        if (slashNormalized.startsWith("$AssetsFolderName/")) return slashNormalized
        // For example "./assets/a.png" becomes "assets/a.png".
        if (slashNormalized.startsWith("./$AssetsFolderName/")) {
            return slashNormalized.removePrefix("./")
        }

        if (
            raw.startsWith("content://") ||
            raw.startsWith("android.resource://") ||
            raw.startsWith("http://") ||
            raw.startsWith("https://")
        ) {
            return raw
        }

        if (raw.startsWith("file://")) {
            val path = Uri.parse(raw).path ?: return raw
            // A file URI pointing inside the assets folder is shortened to the assets form; any
            // other file URI is kept unchanged.
            return normalizeFileAgainstAssets(context, File(path)) ?: raw
        }

        // A path without a leading slash is resolved against filesDir, so "assets/../assets/x.jpg"
        // canonicalizes back to "assets/x.jpg".
        val file = if (isAbsolutePath(raw)) File(raw) else File(context.filesDir, raw)
        return normalizeFileAgainstAssets(context, file) ?: slashNormalized
    }

    fun resolveDisplayUri(context: Context, imageRef: String?): String? {
        val stored = normalizeStoredReference(context, imageRef) ?: return null
        return when {
            stored.startsWith("content://") || stored.startsWith("file://") ||
                stored.startsWith("http://") || stored.startsWith("https://") -> stored
            // Assets references are relative to filesDir, so they are joined to it before being
            // turned into a file URI.
            stored.startsWith("$AssetsFolderName/") -> Uri.fromFile(File(context.filesDir, stored)).toString()
            isAbsolutePath(stored) -> Uri.fromFile(File(stored)).toString()
            else -> Uri.fromFile(File(context.filesDir, stored)).toString()
        }
    }

    fun openInputStream(context: Context, imageRef: String?): InputStream? {
        val stored = normalizeStoredReference(context, imageRef) ?: return null
        return when {
            stored.startsWith("content://") || stored.startsWith("android.resource://") -> {
                context.contentResolver.openInputStream(Uri.parse(stored))
            }
            stored.startsWith("file://") -> {
                val path = Uri.parse(stored).path ?: return null
                File(path).takeIf { it.exists() }?.inputStream()
            }
            stored.startsWith("$AssetsFolderName/") -> {
                File(context.filesDir, stored).takeIf { it.exists() }?.inputStream()
            }
            // Web addresses yield no stream here, so ensureManagedAssetBlocking never copies them.
            stored.startsWith("http://") || stored.startsWith("https://") -> null
            else -> {
                val file = if (isAbsolutePath(stored)) File(stored) else File(context.filesDir, stored)
                file.takeIf { it.exists() }?.inputStream()
            }
        }
    }

    fun guessMimeType(context: Context, imageRef: String?): String {
        // Any reference whose type cannot be worked out, including a null or blank one, falls back
        // to image/png.
        val stored = normalizeStoredReference(context, imageRef) ?: return "image/png"
        return when {
            stored.startsWith("content://") || stored.startsWith("android.resource://") -> {
                context.contentResolver.getType(Uri.parse(stored))
            }
            stored.startsWith("http://") || stored.startsWith("https://") -> {
                MimeTypeMap.getFileExtensionFromUrl(stored)?.let(::extensionToMimeType)
            }
            stored.startsWith("file://") -> {
                Uri.parse(stored).path?.let { extensionToMimeType(File(it).extension) }
            }
            stored.startsWith("$AssetsFolderName/") -> extensionToMimeType(File(stored).extension)
            isAbsolutePath(stored) -> extensionToMimeType(File(stored).extension)
            else -> extensionToMimeType(File(stored).extension)
        } ?: "image/png"
    }

    /**
     * References already in the assets form or on the web are returned as they are; everything
     * else is copied under a new random name.
     */
    private fun ensureManagedAssetBlocking(context: Context, imageRef: String?): String? {
        val stored = normalizeStoredReference(context, imageRef) ?: return null
        if (stored.startsWith("$AssetsFolderName/")) return stored
        if (stored.startsWith("http://") || stored.startsWith("https://")) return stored

        val extension = when {
            stored.startsWith("content://") || stored.startsWith("android.resource://") -> {
                val type = context.contentResolver.getType(Uri.parse(stored))
                mimeTypeToExtension(type)
            }
            stored.startsWith("file://") -> {
                Uri.parse(stored).path?.let { toExtension(File(it).extension) }
            }
            else -> toExtension(File(stored).extension)
        } ?: ".png"

        val target = File(
            managedAssetsDir(context),
            UUID.randomUUID().toString().replace("-", "") + extension
        )

        // When no stream can be opened, the normalized reference is returned and nothing is
        // copied.
        openInputStream(context, stored)?.use { input ->
            target.outputStream().use { output ->
                input.copyTo(output)
            }
        } ?: return stored

        return "$AssetsFolderName/${target.name}"
    }

    private fun normalizeFileAgainstAssets(context: Context, file: File): String? {
        return runCatching {
            // Canonicalizing resolves ".." segments and symbolic links before the prefix
            // comparison. A failure there, such as an IOException, makes this return null through
            // runCatching.
            val absolute = file.canonicalFile
            val assetsRoot = managedAssetsDir(context).canonicalFile
            if (absolute.path.startsWith(assetsRoot.path)) {
                "$AssetsFolderName/${absolute.relativeTo(assetsRoot).invariantSeparatorsPath}"
            } else {
                null
            }
        }.getOrNull()
    }

    private fun toExtension(extension: String): String? {
        val clean = extension.trim()
        // For example "jpg" becomes ".jpg", and an empty extension gives null so the caller's
        // default applies.
        return if (clean.isBlank()) null else ".$clean"
    }

    private fun extensionToMimeType(extension: String?): String? {
        val ext = extension?.lowercase().orEmpty()
        if (ext.isBlank()) return null
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
    }

    private fun mimeTypeToExtension(mimeType: String?): String? {
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)?.let(::toExtension)
    }

    private fun isAbsolutePath(path: String): Boolean {
        // Only a leading slash counts as absolute.
        return path.startsWith("/")
    }
}
