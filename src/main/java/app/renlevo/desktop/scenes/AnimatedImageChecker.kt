package app.renlevo.desktop.scenes

import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data

/**
 * Animated-image check: do these bytes decode to more than one frame?
 * Uses Skia's `Codec` to get the frame count.
 */
object AnimatedImageChecker {
    /** True when the bytes decode to more than one frame; false if they cannot be decoded. */
    fun isAnimated(bytes: ByteArray): Boolean =
        runCatching { Codec.makeFromData(Data.makeFromBytes(bytes)).frameCount > 1 }.getOrDefault(false)
}
