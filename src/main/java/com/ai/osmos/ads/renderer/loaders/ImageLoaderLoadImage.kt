/*
 * Downloads an ad image from a URL and hands the decoded result to the loader's apply functions on
 * the main thread. URLs ending in .gif are read fully into bytes and decoded with ImageDecoder,
 * and started if animated. Other URLs are decoded as a bitmap straight from the stream. The
 * download and decoding run on the caller's dispatcher, and only the apply step switches to
 * Dispatchers.Main.
 */
package com.ai.osmos.ads.renderer.loaders

import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.os.Build
import android.widget.ImageView
import com.ai.osmos.models.ads.ImageAd
import com.ai.osmos.utils.error.ExceptionHandler
import com.ai.osmos.utils.error.OsmosError
import java.io.IOException
import java.net.URL
import java.nio.ByteBuffer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun imageLoaderLoadImage(
    url: String?,
    loader: ImageLoader,
    imageView: ImageView,
    imageAd: ImageAd,
    cliUbid: String?,
    isCarouselAd: Boolean?,
    adClickListener: (Map<String, Any>) -> Unit
) {
    try {
        // A null URL returns quietly, with no error logged.
        url ?: return
        // The format is chosen only by the URL's suffix. An SVG URL throws here, so the catch logs
        // it as UNSUPPORTED_IMAGE_FORMAT.
        if (url.endsWith(".svg")) {
            throw ExceptionHandler(OsmosError.UNSUPPORTED_IMAGE_FORMAT)
        }
        if (url.endsWith(".gif")) {
            URL(url).openStream().use { input ->
                val bytes = input.readBytes()
                // Animated decoding needs ImageDecoder (API 28+)
                if (Build.VERSION.SDK_INT >= 28) {
                    // Below API 28, the GIF bytes are read but nothing is applied and no error is
                    // logged.
                    val source = ImageDecoder.createSource(ByteBuffer.wrap(bytes))
                    val drawable = ImageDecoder.decodeDrawable(source)
                    if (drawable is AnimatedImageDrawable) {
                        drawable.start() // Start animation
                    }
                    withContext(Dispatchers.Main) {
                        imageLoaderApplyGifDrawable(imageView, drawable, loader, imageAd, cliUbid, isCarouselAd, adClickListener)
                    }
                }
            }
        } else {
            URL(url).openStream().use { input ->
                val bitmap = BitmapFactory.decodeStream(input)
                // A stream BitmapFactory cannot decode gives a null bitmap, which is passed on
                // unchanged.
                withContext(Dispatchers.Main) {
                    loaderApplyBitmap(imageView, bitmap, loader, imageAd, cliUbid, isCarouselAd, adClickListener)
                }
            }
        }
    } catch (e: Exception) {
        // Cancellation, for example of a detached view's loads, goes on to the caller. Other
        // failures are logged and never rethrown: a failed download as a network failure, SVG and
        // undecodable GIF data as an unsupported format.
        if (e is CancellationException) throw e
        // DecodeException is an IOException, so without this check an undecodable GIF would be
        // logged as NETWORK_FAILURE.
        val decodeFailed = Build.VERSION.SDK_INT >= 28 && e is ImageDecoder.DecodeException
        val errorType = if (e is IOException && !decodeFailed) OsmosError.NETWORK_FAILURE else OsmosError.UNSUPPORTED_IMAGE_FORMAT
        loader.errorLog("Image load failed: ${e.message}", errorType, e)
    }
}
