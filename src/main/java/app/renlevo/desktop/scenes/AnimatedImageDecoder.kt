/*
 * Decodes multi-frame image bytes with a Skia Codec and serves single frames as Compose
 * ImageBitmaps. The companion's decode rejects single-frame or oversized images, builds a delay
 * schedule from each frame's duration, and returns a decoder only if its first frame decodes.
 * getFrame builds frames in order into one shared bitmap, drawing each frame over the one before
 * it. Going back to an earlier frame restarts from frame 0. Each result is a copy or a downscaled
 * bitmap, so callers never hold the shared one.
 */
package app.renlevo.desktop.scenes

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import app.renlevo.android.model.DelaySchedule
import app.renlevo.android.model.FrameDelay
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import kotlin.math.max

/** Decodes an animated image via Skia into ImageBitmap frames, downscaled to at most 1200 px per side. */
internal class AnimatedImageDecoder private constructor(
    private val codec: Codec,
    val frameDurations: DelaySchedule,
) {
    private val frameCount: Int = codec.frameCount
    private val imageInfo: ImageInfo = codec.imageInfo
    private val bitmap: Bitmap = Bitmap().also { it.allocPixels(imageInfo) }
    private var currentIndex = -1
    private var cachedFrame: ImageBitmap? = null

    fun getFrame(index: Int): ImageBitmap? {
        // Wraps any index, negatives included, into range: with 5 frames, -1 gives ((-1 % 5) + 5)
        // % 5 = 4, and 7 gives 2.
        val target = ((index % frameCount) + frameCount) % frameCount
        if (target == currentIndex) cachedFrame?.let { return it }
        // Earlier frames depend on their predecessors, so a backward request resets and decodes
        // again from frame 0.
        if (target < currentIndex) currentIndex = -1
        for (i in (currentIndex + 1)..target) {
            // Decodes frame i over frame i-1, which the shared bitmap already holds; frame 0 has
            // no prior frame.
            val prior = if (i > 0) runCatching { codec.readPixels(bitmap, i, i - 1) }.isSuccess else false
            if (!prior) {
                // When the layered decode fails, the bitmap is cleared and the frame is decoded on
                // its own; if that also fails the method returns null, and currentIndex still
                // names the last frame that decoded.
                bitmap.erase(0)
                if (runCatching { codec.readPixels(bitmap, i) }.isFailure) return null
            }
            currentIndex = i
            if (i == target) break
        }
        val frame = makeScaledBitmap()
        if (frame != null) cachedFrame = frame
        return frame
    }

    private fun makeScaledBitmap(): ImageBitmap? {
        val maxSize = max(imageInfo.width, imageInfo.height)
        // Images within 1200 px per side are cloned, so later decoding cannot change a frame that
        // was already returned.
        if (maxSize <= MAX_DIMENSION) return bitmap.makeClone()?.asComposeImageBitmap()
        // A 2400x1600 image gives scale 0.5 and a 1200x800 result; coerceAtLeast(1) keeps very
        // thin images from reaching zero size.
        val scale = MAX_DIMENSION / maxSize.toFloat()
        val w = (imageInfo.width * scale).toInt().coerceAtLeast(1)
        val h = (imageInfo.height * scale).toInt().coerceAtLeast(1)
        val scaled = Bitmap()
        if (!scaled.allocN32Pixels(w, h)) return null
        Canvas(scaled).use { canvas ->
            Image.makeFromBitmap(bitmap).use { image ->
                canvas.drawImageRect(
                    image,
                    Rect.makeWH(imageInfo.width.toFloat(), imageInfo.height.toFloat()),
                    Rect.makeWH(w.toFloat(), h.toFloat()),
                    SamplingMode.LINEAR, null, true,
                )
            }
        }
        return scaled.asComposeImageBitmap()
    }

    companion object {
        private const val MAX_DIMENSION = 1200
        /**
         * A 256 MiB cap on the full-size buffer at 4 bytes per pixel.
         */
        private const val MAX_BYTES = 256L shl 20

        fun decode(bytes: ByteArray): AnimatedImageDecoder? = try {
            val codec = Codec.makeFromData(Data.makeFromBytes(bytes))
            if (codec.frameCount < 2) null
            else {
                val info = codec.imageInfo
                // Long arithmetic avoids Int overflow: 10000x8000x4 = 320,000,000, which is over
                // 268,435,456, so the image is rejected.
                if (info.width.toLong() * info.height * 4L > MAX_BYTES) null
                else {
                    val durations = codec.framesInfo.map { FrameDelay.of(it.duration) }
                    // Decoding frame 0 here checks that the data is readable and fills the cache;
                    // any exception thrown during decoding yields null.
                    AnimatedImageDecoder(codec, DelaySchedule(durations)).takeIf { it.getFrame(0) != null }
                }
            }
        } catch (_: Throwable) { null }
    }
}
