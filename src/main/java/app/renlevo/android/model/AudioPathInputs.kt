package app.renlevo.android.model

import java.net.URLDecoder

/**
 * Every raw fact that describes the current audio path, gathered into one
 * snapshot.
 */
data class AudioPathInputs(
    /** How the bytes get to the player — see [StreamSource] for the inference rules. */
    val source: StreamSource,
    val engine: SourceType,
    val directPlayback: Boolean,
    val file: FileFacts,
    val replayGain: ReplayGainFacts,
    val equalizer: EqualizerFacts,
    val crossfade: CrossfadeFacts,
    /** Rate multiplier (1.0 = normal). */
    val speed: Double,
    val volume: Float,
    val output: OutputFacts?,
    /** True when audio is playing on a route other than this device. */
    val playsElsewhere: Boolean,
    val limiterRuns: Boolean,
) {

    sealed class StreamSource {
        /** A remote URL carrying a transcode request. */
        data class TranscodedSource(val codec: String, val kbps: Int) : StreamSource()

        /** A remote URL with no transcode request — bytes are bit-for-bit the server's. */
        data object OriginalStreamSource : StreamSource()

        /** A local file that is a download. */
        data class DownloadedSource(val tier: String?) : StreamSource()

        /** A local file that is not a download, served from the streaming cache. */
        data class StreamingCacheSource(val tier: String?) : StreamSource()

        /** Radio streams. */
        data object RadioSource : StreamSource()

        /** No URL, or a blank one. */
        data object UnknownSource : StreamSource()

        companion object {
            /**
             * Infer the stream source from a handful of raw signals:
             *
             *  - [isRadio] short-circuits to [RadioSource].
             *  - Blank URL → [UnknownSource].
             *  - A local path is [DownloadedSource] when [isDownloaded], else
             *    [StreamingCacheSource].
             *  - A remote URL whose query carries a `format` other than
             *    `"raw"` and a positive `maxBitRate` is [TranscodedSource];
             *    anything else is [OriginalStreamSource].
             */
            fun create(
                url: String?,
                isDownloaded: Boolean,
                isRadio: Boolean,
                tier: String?,
            ): StreamSource {
                // Radio is decided before the URL is looked at, so a radio stream is never
                // classified by its URL or query.
                if (isRadio) return RadioSource
                // A null URL and a whitespace-only URL both end as Unknown. Only the trimmed text
                // is checked after this point.
                val trimmed = url?.trim().orEmpty()
                if (trimmed.isEmpty()) return UnknownSource
                // Local paths are classified before the query is parsed, so a local path ending in
                // "?format=mp3&maxBitRate=320" is never Transcoded.
                if (isLocalPath(trimmed)) {
                    return if (isDownloaded) DownloadedSource(tier) else StreamingCacheSource(tier)
                }
                val query = parseQuery(trimmed)
                // Only the first occurrence of a key counts, and key matching is case-sensitive.
                // With "format=mp3&format=raw" the format is "mp3", and "Format=mp3" is ignored.
                val format = query.firstOrNull { it.first == "format" }?.second
                // A non-numeric value, or one too large for Int, becomes null, and the URL falls
                // through to OriginalStream.
                val maxBitRate = query.firstOrNull { it.first == "maxBitRate" }?.second?.toIntOrNull()
                // The transcode case requires *both* a format that isn't the raw
                // sentinel and a positive bitrate; a half-formed request
                // classifies as OriginalStream.
                if (format != null &&
                    format != "raw" &&
                    format.isNotEmpty() &&
                    maxBitRate != null &&
                    maxBitRate > 0
                ) {
                    return TranscodedSource(AudioCodec.codecLabel(format), maxBitRate)
                }
                return OriginalStreamSource
            }

            /**
             * Local-path detection used by [create]: `file:` and `content:`
             * URIs, POSIX absolute paths (leading `/`) and Windows-style
             * absolute paths (`[A-Za-z]:[\\/]...`).
             */
            private fun isLocalPath(path: String): Boolean {
                // The schemes are compared case-insensitively, so "FILE:" and "Content:" count as
                // local.
                val lower = path.lowercase()
                if (lower.startsWith("file:")) return true
                if (lower.startsWith("content:")) return true
                if (path.startsWith("/")) return true
                // The pattern must match the whole string. "C:\Music\a.flac" and "c:/a" match, but
                // "C:a" does not.
                if (WINDOWS_PATH_PATTERN.matches(path)) return true
                return false
            }

            /**
             * Split the query half of [url] into key/value pairs, in order.
             * Separates on `&` without involving `java.net.URI`, skipping
             * empty pairs. Each pair is split on the *first* `=` so a value
             * containing `=` itself round-trips; a pair without `=` gets a
             * null value. Keys and values are percent-decoded individually.
             */
            private fun parseQuery(url: String): List<Pair<String, String?>> {
                val hashAt = url.indexOf('#')
                val withoutFragment = if (hashAt == -1) url else url.substring(0, hashAt)
                val questionAt = withoutFragment.indexOf('?')
                val query = if (questionAt == -1) "" else withoutFragment.substring(questionAt + 1)
                if (query.isEmpty()) return emptyList()
                // Empty pieces from "&&" or a trailing `&` are dropped. "a=1&&b" gives ("a","1")
                // and ("b",null).
                return query.split('&').filter { it.isNotEmpty() }.map { pair ->
                    val eqAt = pair.indexOf('=')
                    if (eqAt == -1) {
                        // A bare "format" key has a null value, so it can never select Transcoded.
                        decodeComponent(pair) to null
                    } else {
                        decodeComponent(pair.substring(0, eqAt)) to
                            decodeComponent(pair.substring(eqAt + 1))
                    }
                }
            }

            /**
             * Percent-decode [s]. On a malformed `%XY` escape
             * [URLDecoder.decode] throws — fall back to the raw string in
             * that case so a single bad pair can't lose the rest.
             */
            private fun decodeComponent(s: String): String =
                try {
                    // Keep a literal `+` instead of decoding it to a space.
                    URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
                } catch (e: Throwable) {
                    // The fallback is the untouched input, so "%zz" comes back as "%zz".
                    s
                }

            private val WINDOWS_PATH_PATTERN = Regex("^[A-Za-z]:[\\\\/].*")
        }
    }

    /**
     * File facts the active engine knows about. An empty codec or a
     * non-positive number is stored as `null` (unknown).
     */
    class FileFacts(
        codec: String? = null,
        bitRateKbps: Int? = null,
        bitDepth: Int? = null,
        sampleRate: Int? = null,
        channels: Int? = null,
    ) {
        /**
         * An empty codec becomes null. Blank but non-empty text such as " " is kept.
         */
        val codec: String? = codec?.takeIf { it.isNotEmpty() }
        val bitRateKbps: Int? = bitRateKbps?.takeIf { it > 0 }
        val bitDepth: Int? = bitDepth?.takeIf { it > 0 }
        val sampleRate: Int? = sampleRate?.takeIf { it > 0 }
        val channels: Int? = channels?.takeIf { it > 0 }

        /**
         * This uses the normalized values, so FileFacts(bitRateKbps = 0) equals FileFacts() and
         * has the same hash.
         */
        private fun props(): List<Any?> = listOf(codec, bitRateKbps, bitDepth, sampleRate, channels)

        override fun equals(other: Any?): Boolean = other is FileFacts && props() == other.props()

        override fun hashCode(): Int = props().hashCode()

        override fun toString(): String =
            "File(codec=$codec, bitRateKbps=$bitRateKbps, bitDepth=$bitDepth, sampleRate=$sampleRate, channels=$channels)"
    }

    /**
     * ReplayGain: the saved [mode], the [resolvedMode] the active track
     * actually rode, the [appliedDb] it applied, and the current track's
     * own tag values.
     */
    data class ReplayGainFacts(
        val mode: GainMode,
        val resolvedMode: GainMode,
        val appliedDb: Double?,
        /** ReplayGain tags for the current track (`null` when unread). */
        val trackGain: Double? = null,
        val trackPeak: Double? = null,
        val albumGain: Double? = null,
        val albumPeak: Double? = null,
    ) {
        companion object {
            private val DEFAULT = ReplayGainFacts(GainMode.OFF, GainMode.OFF, appliedDb = null)
        }
    }

    /**
     * App Equalizer. [bypassedInCar] signals that the EQ is bypassed during
     * a car session while [enabled] stays as set. [autoPreamp] /
     * [effectivePreampDb] carry the Auto-Preamp signal.
     */
    data class EqualizerFacts(
        val enabled: Boolean,
        val bypassedInCar: Boolean = false,
        val preset: EqualizerSelection = EqualizerSelection.Unsaved,
        val autoPreamp: Boolean = false,
        val effectivePreampDb: Float = 0f,
    ) {
        companion object {
            /**
             * EQ off, with the Unsaved preset, no car bypass, and Auto-Preamp off at 0 dB.
             */
            val DEFAULT = EqualizerFacts(enabled = false)
        }
    }

    /** Crossfade. */
    data class CrossfadeFacts(
        val enabled: Boolean,
        val durationSeconds: Double,
        /** Reason crossfade can't actually blend right now, if any. */
        val blocker: PlaybackStopReason? = null,
    ) {
        companion object {
            private val DEFAULT = CrossfadeFacts(enabled = false, durationSeconds = 5.0)
        }
    }

    /** Bucket of the current output route, each with its token. */
    enum class OutputKind(val label: String) {
        /**
         * Each label is a fixed lowercase token, kept separate from the constant name, so renaming
         * a constant leaves the label unchanged.
         */
        BUILT_IN_SPEAKER("speaker"),
        HEADPHONES("headphones"),
        BLUETOOTH("bluetooth"),
        AIR_PLAY("airplay"),
        USB("usb"),
        HDMI("hdmi"),
        CAR_PLAY("carplay"),
        DEVICE("device"),
        OTHER("other"),
    }

    /**
     * Route facts, normalized like FileFacts. An empty name and non-positive numbers become null,
     * and equality compares the normalized values.
     */
    class OutputFacts(
        routeName: String?,
        val kind: OutputKind,
        sampleRate: Int?,
        channels: Int?,
    ) {
        /** The route name (Bluetooth device name, etc.). Null when empty or unknown. */
        val routeName: String? = routeName?.takeIf { it.isNotEmpty() }

        val sampleRate: Int? = sampleRate?.takeIf { it > 0 }
        val channels: Int? = channels?.takeIf { it > 0 }

        private fun props(): List<Any?> = listOf(routeName, kind, sampleRate, channels)

        override fun equals(other: Any?): Boolean = other is OutputFacts && props() == other.props()

        override fun hashCode(): Int = props().hashCode()

        override fun toString(): String =
            "Output(routeName=$routeName, kind=$kind, sampleRate=$sampleRate, channels=$channels)"
    }
}
