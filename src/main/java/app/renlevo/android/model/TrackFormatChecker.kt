package app.renlevo.android.model

/**
 * Format info counts as missing only when all four fields are null.
 */
object TrackFormatChecker {
    /** Whether the track lacks format details or contributor credits. */
    fun isIncomplete(track: Track): Boolean = hasNoFormatInfo(track) || track.credits.isEmpty()

    /** Whether the track has no content type, bitrate, bit depth or sampling rate. */
    fun hasNoFormatInfo(track: Track): Boolean =
        track.contentType == null && track.bitRate == null && track.bitDepth == null && track.samplingRate == null
}
