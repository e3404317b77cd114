/*
 * Checks how QualityPreferences picks StreamParams, a max bitrate and a format where null leaves
 * the source as stored. The choice follows from the network kind and the source's bitrate,
 * losslessness and suffix. Also checks how FormatResolver reads format keys and extensions.
 */
package app.renlevo.android.model

import kotlin.test.Test
import kotlin.test.assertEquals

class StreamQualityTest {
    private val prefs = QualityPreferences()

    private fun source(kbps: Int?, suffix: String, lossless: Boolean = false) = SourceSnapshot(kbps, lossless, suffix)

    @Test
    fun streamIsTranscodedOnlyWhereTheSavedQualityLowersIt() {
        // Unmetered keeps the original; metered caps at MP3 192 only when the source is above it.
        assertEquals(StreamParams(null, null), prefs.resolveStream(NetworkKind.UNMETERED, source(320, "mp3"), false, false))
        assertEquals(StreamParams(192, "mp3"), prefs.resolveStream(NetworkKind.METERED, source(320, "mp3"), false, false))
        // A 128 kbps source is already under the 192 cap, so a metered network leaves it alone.
        assertEquals(StreamParams(null, null), prefs.resolveStream(NetworkKind.METERED, source(128, "mp3"), false, false))
        // A format the engine cannot decode is sent as FLAC; AUTO on a metered network is Opus 320.
        assertEquals(StreamParams(null, "flac"), prefs.resolveStream(NetworkKind.UNMETERED, source(900, "ape", true), false, false))
        assertEquals(StreamParams(320, "opus"),
            QualityPreferences(metered = Bitrate.AUTO).resolveStream(NetworkKind.METERED, source(1000, "flac", true), false, false))
        // With no source snapshot and forPath set, the stream is asked for as raw.
        assertEquals(StreamParams(null, "raw"), prefs.resolveStream(NetworkKind.METERED, null, false, forPath = true))
    }

    @Test
    fun downloadsAndFormatKeysResolveToPresets() {
        // The suffix is trimmed and matched ignoring case. mp3 stays raw unless hasLossySuffix
        // selects the AAC 256 preset.
        assertEquals(StreamParams(null, "flac"), prefs.resolveForFormat(suffix = "FLAC "))
        assertEquals(StreamParams(null, "raw"), prefs.resolveForFormat(suffix = "mp3"))
        assertEquals(StreamParams(256, "aac"), prefs.resolveForFormat(suffix = "mp3", hasLossySuffix = true))
        assertEquals(Bitrate.OPUS_320, FormatResolver.findFormat(" Opus320 "))
        // extensionFor gives the second argument for raw, the preset's own suffix for mp3192, and
        // null for wav.
        assertEquals(listOf("flac", "mp3", null), listOf(
            FormatResolver.extensionFor("raw", "flac"), FormatResolver.extensionFor("mp3192", "flac"), FormatResolver.extensionFor("wav", "flac")))
        assertEquals("opus320", FormatResolver.toMimeType(FormatKey("OPUS", "320")))
    }
}
