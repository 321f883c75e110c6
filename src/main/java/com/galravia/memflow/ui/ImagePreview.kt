/*
 * Decodes an image named by a URI string into a bitmap scaled down toward the screen width and a
 * 220dp height, then shows it cropped in a rounded box. ImagePreview turns those limits into
 * pixels and asks rememberBitmapFromUri, which runs decodePreviewBitmap on the IO dispatcher and
 * republishes the result as Compose state. On API 28 and up, decoding goes through ImageDecoder
 * when ImageAssetResolver yields a display URI; otherwise it takes a two-pass BitmapFactory route.
 * Both routes share calculateInSampleSize to pick a power-of-two reduction.
 */
package com.galravia.memflow.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.galravia.memflow.data.ImageAssetResolver
import java.io.FileNotFoundException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ImagePreview(uriString: String?) {
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    // Keyed on screen width and density, so a rotation or density change recomputes the limit and,
    // through the produceState keys, triggers a fresh decode.
    val maxWidthPx = remember(configuration.screenWidthDp, density) {
        with(density) { configuration.screenWidthDp.dp.roundToPx() }
    }
    val maxHeightPx = remember(density) { with(density) { 220.dp.roundToPx() } }
    val previewBitmap = rememberBitmapFromUri(uriString, maxWidthPx, maxHeightPx)
    val shape = RoundedCornerShape(24.dp)

    // Nothing is laid out while decoding is pending, when the URI is null or blank, or when
    // decoding fails, so the preview takes no space in those cases.
    previewBitmap ?: return

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .widthIn(max = configuration.screenWidthDp.dp)
            .height(220.dp)
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceVariant, shape),
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            bitmap = previewBitmap,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}

@Composable
private fun rememberBitmapFromUri(
    uriString: String?,
    targetWidthPx: Int,
    targetHeightPx: Int,
): ImageBitmap? {
    val context = LocalContext.current
    // The keys restart the producer whenever the URI or either target size changes; the value goes
    // back to null only when the new URI is blank.
    val decodedBitmap by produceState<ImageBitmap?>(
        initialValue = null,
        key1 = uriString,
        key2 = targetWidthPx,
        key3 = targetHeightPx,
    ) {
        value = if (uriString.isNullOrBlank()) {
            null
        } else {
            withContext(Dispatchers.IO) {
                // Any exception, including the FileNotFoundException that decodePreviewBitmap
                // declares, becomes a null result instead of reaching composition.
                runCatching {
                    decodePreviewBitmap(context, uriString, targetWidthPx, targetHeightPx)?.asImageBitmap()
                }.getOrNull()
            }
        }
    }
    return decodedBitmap
}

@Throws(FileNotFoundException::class)
internal fun decodePreviewBitmap(
    context: Context,
    uriString: String?,
    targetWidthPx: Int,
    targetHeightPx: Int,
): Bitmap? {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val displayableUri = ImageAssetResolver.resolveDisplayUri(context, uriString)
        // When a display URI resolves, its ImageDecoder result is returned even if null; the
        // BitmapFactory route below runs only when resolution gives null or the API level is below
        // 28.
        if (displayableUri != null) {
            return runCatching {
                ImageDecoder.decodeBitmap(
                    ImageDecoder.createSource(context.contentResolver, Uri.parse(displayableUri)),
                ) { decoder, info, _ ->
                    val sampleSize = calculateInSampleSize(
                        sourceWidth = info.size.width,
                        sourceHeight = info.size.height,
                        targetWidth = targetWidthPx,
                        targetHeight = targetHeightPx,
                    )
                    // For a 4000x3000 source with a 1080x660 target, the sample size is 2, so the
                    // decoder outputs 2000x1500; max(1, ...) keeps each side at least one pixel.
                    decoder.setTargetSize(
                        max(1, info.size.width / sampleSize),
                        max(1, info.size.height / sampleSize),
                    )
                }
            }.getOrNull()
        }
    }

    // First pass only reads the image dimensions into the options instance.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    val boundsStream = ImageAssetResolver.openInputStream(context, uriString) ?: return null
    // A bounds-only decode returns no bitmap; if the data can't be read, outWidth and outHeight
    // stay negative and the sample size falls back to 1.
    boundsStream.use { BitmapFactory.decodeStream(it, null, bounds) }

    val options = BitmapFactory.Options().apply {
        inSampleSize = calculateInSampleSize(
            sourceWidth = bounds.outWidth,
            sourceHeight = bounds.outHeight,
            targetWidth = targetWidthPx,
            targetHeight = targetHeightPx,
        )
    }

    // A second stream is opened because the first was consumed and closed by the bounds pass.
    val finalStream = ImageAssetResolver.openInputStream(context, uriString)
    return finalStream?.use { BitmapFactory.decodeStream(it, null, options) }
}

private fun calculateInSampleSize(
    sourceWidth: Int,
    sourceHeight: Int,
    targetWidth: Int,
    targetHeight: Int,
): Int {
    if (sourceWidth <= 0 || sourceHeight <= 0) {
        return 1
    }

    var sampleSize = 1
    // The size doubles only while both halved sides still meet their targets, so neither side
    // drops below its target: 4000x3000 against 1080x660 stops at 2, because 4000/4 = 1000 is
    // under 1080.
    while (sourceWidth / (sampleSize * 2) >= targetWidth && sourceHeight / (sampleSize * 2) >= targetHeight) {
        sampleSize *= 2
    }
    return sampleSize.coerceAtLeast(1)
}
