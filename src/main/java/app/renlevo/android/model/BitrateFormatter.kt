package app.renlevo.android.model

/** Bitrate text for quality badges. */
object BitrateFormatter {
    /** "320 kbps"; null for an unknown, zero or negative bitrate. */
    fun formatBitrate(kbps: Int?): String? = kbps?.takeIf { it > 0 }?.let { "$it kbps" }
}
