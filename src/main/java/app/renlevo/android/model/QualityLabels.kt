package app.renlevo.android.model

/**
 * How a playing track's audio is delivered, for the quality badge.
 */
object QualityLabels {
    enum class BadgeKind {
        SOURCE,
        LOCAL_SOURCE,
        LOCAL_FILE,
        LIVE_TRANSCODE;
    }

    data class Badge(val kind: BadgeKind, val text: String) {
        val isLiveTranscode: Boolean get() = kind == BadgeKind.LIVE_TRANSCODE
    }

    /** Maps a quality onto its badge label; HIGH and STANDARD get none. */
    fun qualityLabel(quality: LossyQuality): String? = when (quality) {
        LossyQuality.HI_RES -> "HI-RES"
        LossyQuality.LOSSLESS -> "LOSSLESS"
        LossyQuality.HIGH, LossyQuality.STANDARD -> null
    }

    /** Maps upper-case badge codes onto their display case; other words read as-is. */
    fun prettyLabels(text: String): String {
        // Matching is exact and case-sensitive: "320 KBPS" reads "320 kbps", but "320 Kbps" is
        // left unchanged.
        val prettyByCode = mapOf(
            "HI-RES" to "Hi-Res", "LOSSLESS" to "Lossless", "KBPS" to "kbps",
            "DOWNLOAD" to "Download", "TRANSCODE" to "Transcode", "OFFLINE" to "Offline",
        )
        // Token by token, so words without a mapping keep their own case.
        return text.split(" ").joinToString(" ") { token ->
            prettyByCode[token] ?: token
        }
    }

    /** True when either flag is set. */
    fun either(first: Boolean, second: Boolean): Boolean = first || second

    /**
     * The badge for a track in [format]. With status words on, download badges
     * get a "DOWNLOAD · " prefix and live transcodes a "TRANSCODE · " prefix.
     */
    fun badgeFor(
        format: String,
        isDownload: Boolean,
        isLocal: Boolean,
        options: QualityBadgeOptions,
    ): Badge {
        // With status words off both prefixes are empty, so every badge text is just the format.
        val prefix = if (options.showsStatusWords) "DOWNLOAD · " else ""
        val transcodePrefix = if (options.showsStatusWords) "TRANSCODE · " else ""
        return when {
            // This branch must stay ahead of the plain !isLocal one; otherwise a non-local
            // download would get SOURCE with no prefix.
            !isLocal && isDownload ->
                Badge(BadgeKind.LOCAL_SOURCE, prefix + format)
            !isLocal ->
                Badge(BadgeKind.SOURCE, format)
            // Only local downloads get LOCAL_FILE. A local track that is not a download falls to
            // the live transcode badge.
            isDownload ->
                Badge(BadgeKind.LOCAL_FILE, prefix + format)
            else ->
                Badge(BadgeKind.LIVE_TRANSCODE, transcodePrefix + format)
        }
    }

    /** True exactly for the labels [badgeFor] prefixes with "DOWNLOAD · ". */
    fun isDownloadLabel(text: String): Boolean {
        return text.startsWith("DOWNLOAD · ")
    }

    /** When offline and status words are shown, puts "OFFLINE · " in front, replacing a "DOWNLOAD · " prefix. */
    fun offlineBadge(badge: Badge, isOffline: Boolean, options: QualityBadgeOptions): Badge {
        if (!isOffline) return badge
        if (!options.showsStatusWords) return badge
        val isDownload = isDownloadLabel(badge.text)
        // Only a leading "DOWNLOAD · " is swapped. "DOWNLOAD · FLAC" becomes "OFFLINE · FLAC",
        // while "TRANSCODE · MP3" becomes "OFFLINE · TRANSCODE · MP3".
        val inner = if (isDownload) badge.text.removePrefix("DOWNLOAD · ") else badge.text
        return badge.copy(text = "OFFLINE · $inner")
    }
}
