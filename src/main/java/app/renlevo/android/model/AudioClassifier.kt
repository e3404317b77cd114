package app.renlevo.android.model

import java.util.Locale

/**
 * Sorts a track into a [LossyQuality] tier by its format: a lossless format deeper than 16 bits
 * or faster than 48 kHz is hi-res, other lossless is lossless, a lossy stream of 256 kbps or more
 * is high, the rest standard.
 */
object AudioClassifier {
    private val losslessFormats = setOf("flac", "wav", "aiff", "aif", "alac", "ape", "wv", "dsf", "dff")

    fun classify(track: Track): LossyQuality =
        classify(track.suffix, track.contentType, track.bitRate, track.bitDepth, track.samplingRate)

    fun classify(suffix: String?, contentType: String?, bitRate: Int?, bitDepth: Int?, samplingRate: Int?): LossyQuality {
        val ext = suffix?.trim()?.lowercase(Locale.ROOT).orEmpty()
        val type = contentType?.trim()?.lowercase(Locale.ROOT).orEmpty()
        val lossless = ext in losslessFormats || losslessFormats.any { type.endsWith("/$it") || type.endsWith("/x-$it") }
        return when {
            lossless && ((bitDepth ?: 0) > 16 || (samplingRate ?: 0) > 48_000) -> LossyQuality.HI_RES
            lossless -> LossyQuality.LOSSLESS
            (bitRate ?: 0) >= 256 -> LossyQuality.HIGH
            else -> LossyQuality.STANDARD
        }
    }
}
