/*
 * Turns each step of an audio path chain (source, engine, volume leveling, equalizer, limiter,
 * crossfade, speed and output) and each quality detail into display text. describeEffect builds a
 * title/value/detail row for an item, effectIcon picks a Material icon for the same item, and
 * describeDetail returns a label/value pair. The private helpers format numbers with Locale.ROOT,
 * so decimal separators stay the same whatever the user's locale is. limiterLabel supplies the
 * shared "Off (...)" reason text for the leveling, equalizer, limiter and crossfade rows. The
 * object holds no state, so its functions can be called in any order.
 */
package app.renlevo.desktop.scenes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMerge
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.DownloadForOffline
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.Speaker
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Tv
import androidx.compose.ui.graphics.vector.ImageVector
import app.renlevo.android.model.AudioCodec
import app.renlevo.android.model.AudioPathInputs
import app.renlevo.android.model.EqualizerSelection
import app.renlevo.android.model.GainMode
import java.util.Locale

/**
 * Turns the [AudioCodec.AudioPathItem] chain into human display rows and icons.
 */
object AudioInfoFormatter {

    // ─── Effects ─────────────────────────────────────────────────

    data class InfoRow(
        val title: String,
        val value: String,
        val detail: String?,
    ) {
        /**
         * Replaces the generated data-class toString, so logs show the prefix "Words" instead of
         * InfoRow. Equality, hashCode and copy still compare all three fields.
         */
        override fun toString(): String = "Words(title=$title, value=$value, detail=$detail)"
    }

    /**
     * The when has no else branch, so it must cover every AudioPathItem subtype. A new subtype
     * will not compile until it gets a branch here and in effectIcon.
     */
    fun describeEffect(effect: AudioCodec.AudioPathItem): InfoRow = when (effect) {
        is AudioCodec.AudioPathItem.Source -> {
            val facts = effect.file
            // For streaming-cache and downloaded sources, a non-null tier is shown in place of the
            // file facts. Radio and unknown sources never show a detail.
            when (val source = effect.source) {
                AudioPathInputs.StreamSource.OriginalStreamSource ->
                    InfoRow("Source", "Original Stream", fileFactsLabel(facts))
                AudioPathInputs.StreamSource.RadioSource ->
                    InfoRow("Source", "Internet Radio", null)
                is AudioPathInputs.StreamSource.TranscodedSource -> {
                    // For this source the fixed text goes in the value slot and the codec text
                    // goes in the detail slot. For example, codec "AAC" at 256 kbps with facts
                    // FLAC/24/96000 gives "AAC · 256 kbps, From FLAC · 24-bit · 96 kHz".
                    var value = "${source.codec} · ${bitrateLabel(source.kbps)}"
                    fileFactsLabel(facts)?.let { value += ", From $it" }
                    InfoRow("Source", "Transcoded by the Server", value)
                }
                is AudioPathInputs.StreamSource.StreamingCacheSource ->
                    InfoRow("Source", "Streaming Cache", source.tier ?: fileFactsLabel(facts))
                is AudioPathInputs.StreamSource.DownloadedSource ->
                    InfoRow("Source", "Downloaded", source.tier ?: fileFactsLabel(facts))
                AudioPathInputs.StreamSource.UnknownSource ->
                    InfoRow("Source", "Unknown", null)
            }
        }

        is AudioCodec.AudioPathItem.Engine -> when (effect.engine) {
            // The AudioStreaming detail is a fixed string and is not read from the item.
            app.renlevo.android.model.SourceType.SYSTEM ->
                InfoRow("Engine", "System", null)
            app.renlevo.android.model.SourceType.AUDIO_STREAMING ->
                InfoRow("Engine", "AudioStreaming", "32-bit float, 44.1 kHz, stereo")
        }

        is AudioCodec.AudioPathItem.VolumeLeveling -> when (val state = effect.value) {
            is AudioCodec.LevelingState.Off ->
                InfoRow("Volume Leveling", limiterLabel(state.reason, null), null)
            is AudioCodec.LevelingState.NoGainData ->
                InfoRow(
                    "Volume Leveling",
                    gainModeLabel(state.mode, state.auto),
                    "No gain data on this song",
                )
            is AudioCodec.LevelingState.Applied ->
                InfoRow("Volume Leveling", gainModeLabel(state.mode, state.auto), gainLabel(state.db))
        }

        is AudioCodec.AudioPathItem.Equalizer -> when (val state = effect.value) {
            is AudioCodec.EqualizerState.Off ->
                InfoRow("Equalizer", limiterLabel(state.reason, null), null)
            is AudioCodec.EqualizerState.On -> {
                // A None preamp leaves the detail null. Auto and Manual differ only in their
                // prefix; for example, a Float of -3.5 becomes "Auto preamp -3.5 dB".
                val detail = when (val preamp = state.preamp) {
                    AudioCodec.Preamp.None -> null
                    is AudioCodec.Preamp.Auto -> "Auto preamp ${gainLabel(preamp.db.toDouble())}"
                    is AudioCodec.Preamp.Manual -> "Preamp ${gainLabel(preamp.db.toDouble())}"
                }
                InfoRow("Equalizer", contextLabel(state.name), detail)
            }
        }

        is AudioCodec.AudioPathItem.Limiter -> when (val state = effect.value) {
            is AudioCodec.LimiterState.Off ->
                InfoRow("Limiter", describeLimiter(state.reason), null)
            is AudioCodec.LimiterState.On ->
                InfoRow("Limiter", "On", "After the equalizer")
        }

        is AudioCodec.AudioPathItem.Crossfade ->
            InfoRow("Crossfade", fadeLabel(effect.value), null)

        is AudioCodec.AudioPathItem.Speed ->
            InfoRow(
                "Speed",
                app.renlevo.android.model.PlaybackSpeedUtil.formatSpeed(effect.speed),
                "Crossfade: ${fadeLabel(effect.crossfade)}",
            )

        is AudioCodec.AudioPathItem.Output -> when (val route = effect.value) {
            AudioCodec.OutputRoute.Unknown ->
                InfoRow("Output", "Unknown", null)
            AudioCodec.OutputRoute.Elsewhere ->
                InfoRow("Output", "Another Device", null)
            is AudioCodec.OutputRoute.Device -> {
                // When the device reports no name, AirPlay routes show "AirPlay" and every other
                // kind shows "Unknown".
                val name = route.name
                    ?: if (route.kind == AudioPathInputs.OutputKind.AIR_PLAY) "AirPlay" else "Unknown"
                // The sample rate comes before the rate note. For example, 48000 Hz with
                // Resampled(to 44100) gives "48 kHz · The system resamples to 44.1 kHz".
                val parts = buildList {
                    route.sampleRate?.let { add(sampleRateLabel(it)) }
                    when (val mode = route.note) {
                        null -> {}
                        AudioCodec.SampleRateMode.FollowsFile -> add("Follows the file's rate")
                        AudioCodec.SampleRateMode.AsksToFollow -> add("Asks to follow the file's rate")
                        is AudioCodec.SampleRateMode.Resampled ->
                            add("The system resamples to ${sampleRateLabel(mode.to)}")
                    }
                }
                // An empty parts list becomes a null detail rather than an empty string.
                InfoRow("Output", name, parts.takeIf { it.isNotEmpty() }?.joinToString(" · "))
            }
        }
    }

    /** Material-icon token for the row. */
    fun effectIcon(effect: AudioCodec.AudioPathItem): ImageVector = when (effect) {
        is AudioCodec.AudioPathItem.Source -> when (effect.source) {
            is AudioPathInputs.StreamSource.DownloadedSource,
            is AudioPathInputs.StreamSource.StreamingCacheSource ->
                Icons.Filled.DownloadForOffline
            // Original, transcoded and unknown sources fall to else and share the server icon.
            AudioPathInputs.StreamSource.RadioSource -> Icons.Filled.Sensors
            else -> Icons.Filled.Dns
        }
        is AudioCodec.AudioPathItem.Engine -> Icons.Filled.Memory
        is AudioCodec.AudioPathItem.VolumeLeveling -> Icons.AutoMirrored.Filled.VolumeUp
        is AudioCodec.AudioPathItem.Equalizer -> Icons.Filled.Tune
        is AudioCodec.AudioPathItem.Limiter -> Icons.Filled.MonitorHeart
        is AudioCodec.AudioPathItem.Crossfade -> Icons.AutoMirrored.Filled.CallMerge
        is AudioCodec.AudioPathItem.Speed -> Icons.Filled.Speed
        is AudioCodec.AudioPathItem.Output -> when (val route = effect.value) {
            is AudioCodec.OutputRoute.Device -> when (route.kind) {
                // Bluetooth and wired headphones share one icon. Non-device routes (Unknown,
                // Elsewhere) and any other device kind get the speaker icon.
                AudioPathInputs.OutputKind.BLUETOOTH,
                AudioPathInputs.OutputKind.HEADPHONES -> Icons.Filled.Headphones
                AudioPathInputs.OutputKind.HDMI -> Icons.Filled.Tv
                else -> Icons.Filled.Speaker
            }
            else -> Icons.Filled.Speaker
        }
    }

    // ─── Quality ─────────────────────────────────────────────────

    fun describeDetail(detail: AudioCodec.AudioDetail): Pair<String, String> = when (detail) {
        is AudioCodec.AudioDetail.Codec -> "Codec" to detail.value
        is AudioCodec.AudioDetail.BitRate -> "Bitrate" to bitrateLabel(detail.kbps)
        is AudioCodec.AudioDetail.BitDepth -> "Bit Depth" to "${detail.value}-bit"
        is AudioCodec.AudioDetail.FileSampleRate -> "File Sample Rate" to sampleRateLabel(detail.value)
        is AudioCodec.AudioDetail.OutputSampleRate -> "Output Sample Rate" to sampleRateLabel(detail.value)
        is AudioCodec.AudioDetail.Channels -> "Channels" to detail.value.toString()
        is AudioCodec.AudioDetail.OutputChannels -> "Output Channels" to detail.value.toString()
        is AudioCodec.AudioDetail.TrackGain -> "Track Gain" to gainLabel(detail.value)
        is AudioCodec.AudioDetail.TrackPeak -> "Track Peak" to "%.3f".format(Locale.ROOT, detail.value)
        is AudioCodec.AudioDetail.AlbumGain -> "Album Gain" to gainLabel(detail.value)
        is AudioCodec.AudioDetail.AlbumPeak -> "Album Peak" to "%.3f".format(Locale.ROOT, detail.value)
        is AudioCodec.AudioDetail.AutoPreamp -> "Auto Preamp" to gainLabel(detail.value.toDouble())
        is AudioCodec.AudioDetail.AppVolume -> "App Volume" to "${detail.percent}%"
        is AudioCodec.AudioDetail.OutputDevice -> "Output Device" to detail.value
    }

    // ─── Labels ──────────────────────────────────────────────────

    fun describeLimiter(mode: AudioCodec.LimiterMode): String =
        if (mode == AudioCodec.LimiterMode.ENGINE_HAS_NONE) "Off (no limiter in this engine)"
        else limiterLabel(mode, null)

    /**
     * The detail argument is read only for MOBILE_DATA. Leveling and equalizer pass null and get
     * "Off (original on mobile data)", while fadeLabel passes the crossfade codec, for example
     * "AAC", which gives "Off (AAC on mobile data)".
     */
    private fun limiterLabel(mode: AudioCodec.LimiterMode, detail: String?): String = when (mode) {
        AudioCodec.LimiterMode.DISABLED -> "Off"
        AudioCodec.LimiterMode.CAR_PLAY -> "Off (CarPlay)"
        AudioCodec.LimiterMode.DIRECT_PLAYBACK -> "Off (Direct Playback)"
        AudioCodec.LimiterMode.NEEDS_EQUALIZER -> "Off (runs only with the equalizer)"
        // This wording reaches the leveling, equalizer and crossfade rows. describeLimiter handles
        // this mode first, so the limiter row shows its own text instead.
        AudioCodec.LimiterMode.ENGINE_HAS_NONE -> "Off (System engine only)"
        AudioCodec.LimiterMode.RADIO -> "Off (radio)"
        AudioCodec.LimiterMode.REPEAT_ONE -> "Off (Repeat One)"
        AudioCodec.LimiterMode.LAST_TRACK -> "Off (last song in the queue)"
        AudioCodec.LimiterMode.MOBILE_DATA ->
            if (detail != null) "Off ($detail on mobile data)" else "Off (original on mobile data)"
    }

    /**
     * Off delegates to the shared reason text, and On formats the length in seconds.
     */
    private fun fadeLabel(length: AudioCodec.CrossfadeLength): String = when (length) {
        is AudioCodec.CrossfadeLength.Off -> limiterLabel(length.reason, length.codec)
        is AudioCodec.CrossfadeLength.On -> {
            val seconds = length.seconds
            // A whole number drops the decimals, so 6.0 becomes "6 s", while 1.5 stays "1.5 s".
            // Any other value is rounded to one decimal.
            val text = if (seconds == kotlin.math.floor(seconds)) seconds.toLong().toString()
            else "%.1f".format(Locale.ROOT, seconds)
            "$text s"
        }
    }

    /**
     * The auto flag is checked first, so it wins over mode. Any mode other than ALBUM is labelled
     * Track, for example auto=true with TRACK gives "Auto (Track)".
     */
    private fun gainModeLabel(mode: GainMode, auto: Boolean): String = when {
        auto && mode == GainMode.ALBUM -> "Auto (Album)"
        auto -> "Auto (Track)"
        mode == GainMode.ALBUM -> "Album"
        else -> "Track"
    }

    /**
     * Built-in presets show their preset label, saved ones show their stored name, and unsaved
     * settings show "Custom".
     */
    private fun contextLabel(selection: EqualizerSelection): String = when (selection) {
        is EqualizerSelection.BuiltIn -> selection.preset.label
        is EqualizerSelection.Saved -> selection.name
        EqualizerSelection.Unsaved -> "Custom"
    }

    /**
     * Builds a " · "-joined summary from whichever file facts are present, in a fixed order:
     * codec, bit depth, sample rate, then possibly bitrate.
     */
    private fun fileFactsLabel(facts: AudioPathInputs.FileFacts): String? {
        val parts = buildList {
            facts.codec?.let { add(AudioCodec.codecLabel(it)) }
            facts.bitDepth?.let { add("$it-bit") }
            facts.sampleRate?.let { add(sampleRateLabel(it)) }
            // Bitrate is only added when at most one other fact is known.
            if (size <= 1) facts.bitRateKbps?.let { add(bitrateLabel(it)) }
        }
        // Returns null when no fact is known. Callers rely on this to skip the ", From" suffix or
        // to leave the detail empty.
        return parts.takeIf { it.isNotEmpty() }?.joinToString(" · ")
    }

    private fun bitrateLabel(kbps: Int): String = "$kbps kbps"

    /**
     * Divides by 1000.0 in floating point, so 48000 gives "48 kHz" and 44100 gives "44.1 kHz".
     * Other non-whole values are rounded to one decimal.
     */
    fun sampleRateLabel(hz: Int): String {
        val khz = hz / 1000.0
        val text = if (khz == kotlin.math.floor(khz)) khz.toLong().toString()
        else "%.1f".format(Locale.ROOT, khz)
        return "$text kHz"
    }

    /**
     * The + flag always prints a sign, so 0.0 gives "+0.0 dB", 3.0 gives "+3.0 dB" and -6.2 gives
     * "-6.2 dB".
     */
    fun gainLabel(db: Double): String = "%+.1f dB".format(Locale.ROOT, db)
}
