package app.renlevo.android.model

/**
 * Bitrate cap and format of a stream request; null means not set.
 */
data class StreamParams(val maxBitRateKbps: Int?, val format: String?)
