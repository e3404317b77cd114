package app.renlevo.android.model

import app.renlevo.android.model.AudioPathInputs.FileFacts
import app.renlevo.android.model.AudioPathInputs.OutputKind
import app.renlevo.android.model.AudioPathInputs.StreamSource
import java.text.Normalizer
import java.util.Locale
import kotlin.math.abs

/**
 * The audio path as a typed value, and the single source of truth for its `[AUDIO_PATH]` wording.
 *
 * [AudioCodec] reads the facts the engine has on the chain (the [AudioPathInputs]) and encodes them as
 * [pathItems]; [describe] renders the path items to the log line. The per-track [details]
 * (codec/bit depth/rates/gain/route) ride *alongside* the path but are **not** encoded as path items;
 * only the processing effects are.
 */
class AudioCodec(val inputs: AudioPathInputs) {
    /** Processing effects in chain order (source -> engine -> leveling(ReplayGain) -> EQ -> limiter -> xfade -> output). Codec/provenance
     *  and audio-relevant details are not path items. */
    sealed class AudioPathItem {
        /** Source of the bytes heading into the engine; per-file facts ride alongside for rendering only. */
        data class Source(val source: StreamSource, val file: FileFacts) : AudioPathItem()

        /** The player engine rendering the audio. */
        data class Engine(val engine: SourceType) : AudioPathItem()

        /** Volume normalisation owned by the engine. */
        data class VolumeLeveling(val value: LevelingState) : AudioPathItem()

        /** Equalizer in the engine's FX chain. */
        data class Equalizer(val value: EqualizerState) : AudioPathItem()

        /** Limiter in the engine's FX chain. */
        data class Limiter(val value: LimiterState) : AudioPathItem()

        /** Transition between tracks at normal playback speed. */
        data class Crossfade(val value: CrossfadeLength) : AudioPathItem()

        /** The crossfade length together with a playback speed other than 1x - reuses the crossfade token so the two facts read as one item. */
        data class Speed(val speed: Double, val crossfade: CrossfadeLength) : AudioPathItem()

        /** The sink feeding the speakers. */
        data class Output(val value: OutputRoute) : AudioPathItem()

        /** Whether the item is active: source, engine and speed always are, the others only in their active state. */
        fun isEffective(): Boolean = when (this) {
            is Source -> true
            is Engine -> true
            is VolumeLeveling -> value is LevelingState.Applied
            is Equalizer -> value is EqualizerState.On
            is Limiter -> value is LimiterState.On
            is Crossfade -> value is CrossfadeLength.On
            is Speed -> true
            is Output -> value != OutputRoute.Unknown
        }
    }

    /** Loudness rendered as one observed effect state. Missing tag values are never gain data. */
    sealed class LevelingState {
        data class Applied(val mode: GainMode, val auto: Boolean, val db: Double) : LevelingState()
        data class NoGainData(val mode: GainMode, val auto: Boolean) : LevelingState()
        data class Off(val reason: LimiterMode) : LevelingState()
    }

    /** The equalizer as one observed state: off with a reason, or on with its preset and preamp. */
    sealed class EqualizerState {
        data class Off(val reason: LimiterMode) : EqualizerState()
        data class On(val name: EqualizerPreset, val preamp: Preamp) : EqualizerState()
    }

    /** The engine's preamp as one observed state: none, a manual amount, or an automatic amount. */
    sealed class Preamp {
        data class Auto(val db: Float) : Preamp()
        data class Manual(val db: Float) : Preamp()
        data object None : Preamp()
    }

    /** Why an effect in the path is off. */
    enum class LimiterMode(val token: String) {
        /**
         * These tokens appear verbatim in the log line, so renaming one changes the output.
         */
        DISABLED("off"),
        DIRECT_PLAYBACK("direct-playback"),
        CAR_PLAY("carplay"),
        NEEDS_EQUALIZER("no-eq"),
        /** The engine does not provide this effect. */
        ENGINE_HAS_NONE("engine"),
        RADIO("radio"),
        REPEAT_ONE("repeat-one"),
        LAST_TRACK("last-track"),
        MOBILE_DATA("mobile-data"),
    }

    /** The engine limiter, as one observed state: a post-EQ limiter with its engine, or a reason it is inactive. */
    sealed class LimiterState {
        data class Off(val reason: LimiterMode) : LimiterState()
        data class On(val engine: SourceType) : LimiterState()
    }

    /** The crossfade length after every crossfade precondition has been checked. */
    sealed class CrossfadeLength {
        data class Off(val reason: LimiterMode, val codec: String?) : CrossfadeLength()
        data class On(val seconds: Double) : CrossfadeLength()
    }

    /** How the audio-session sample rate relates to the file rate, when a sink rate is known. */
    sealed class SampleRateMode {
        data object AsksToFollow : SampleRateMode()
        data object FollowsFile : SampleRateMode()
        data class Resampled(val to: Int) : SampleRateMode()
    }

    /** The sink feeding the speakers as one observed state. Missing route facts render only their own detail field. */
    sealed class OutputRoute {
        data class Device(
            val name: String?,
            val kind: OutputKind,
            val sampleRate: Int?,
            val channels: Int?,
            val note: SampleRateMode?,
        ) : OutputRoute()
        data object Elsewhere : OutputRoute()
        data object Unknown : OutputRoute()
    }

    /**
     * Per-track audio facts. These ride alongside [AudioPathItem]s but are not path items themselves -
     * they report facts about tracks or devices, while the items are the chain of processing effects.
     */
    sealed class AudioDetail {
        data class Codec(val value: String) : AudioDetail()
        data class BitRate(val kbps: Int) : AudioDetail()
        data class TrackGain(val value: Double) : AudioDetail()
        data class TrackPeak(val value: Double) : AudioDetail()
        data class AlbumGain(val value: Double) : AudioDetail()
        data class AlbumPeak(val value: Double) : AudioDetail()
        data class AutoPreamp(val value: Float) : AudioDetail()
        data class BitDepth(val value: Int) : AudioDetail()
        data class FileSampleRate(val value: Int) : AudioDetail()
        data class Channels(val value: Int) : AudioDetail()
        data class OutputSampleRate(val value: Int) : AudioDetail()
        data class OutputChannels(val value: Int) : AudioDetail()
        data class OutputDevice(val value: String) : AudioDetail()
        /** The app volume as a 0-100 percentage. */
        data class AppVolume(val percent: Int) : AudioDetail()
    }

    /** The chain, in order, with an [AudioPathItem.isEffective] flag per item. */
    val pathItems: List<AudioPathItem>

    /** Per-track detail facts, reported alongside the path items. */
    val details: List<AudioDetail>

    init {
        // The direct-playback flag only counts on a system engine. On any other engine it never
        // switches effects off.
        val directPlayback = inputs.directPlayback && inputs.engine.isSystem
        val levelingState: LevelingState = when {
            directPlayback -> LevelingState.Off(LimiterMode.DIRECT_PLAYBACK)
            // Both the chosen mode and the resolved mode must be non-OFF. If AUTO resolves to OFF,
            // the line reads "rg=off" rather than a no-data state. The auto flag comes from the
            // chosen mode, while the label uses the resolved one.
            inputs.replayGain.mode != GainMode.OFF && inputs.replayGain.resolvedMode != GainMode.OFF ->
                inputs.replayGain.appliedDb?.let { db ->
                    LevelingState.Applied(
                        inputs.replayGain.resolvedMode,
                        inputs.replayGain.mode == GainMode.AUTO,
                        db,
                    )
                } ?: LevelingState.NoGainData(
                    inputs.replayGain.resolvedMode,
                    inputs.replayGain.mode == GainMode.AUTO,
                )
            else -> LevelingState.Off(LimiterMode.DISABLED)
        }
        // Direct playback is checked before the enabled flag, so it is reported even when the EQ
        // is switched off. The car bypass is checked after it, so a disabled EQ reads "off" rather
        // than "carplay".
        val equalizerState = when {
            directPlayback -> EqualizerState.Off(LimiterMode.DIRECT_PLAYBACK)
            !inputs.equalizer.enabled -> EqualizerState.Off(LimiterMode.DISABLED)
            inputs.equalizer.bypassedInCar -> EqualizerState.Off(LimiterMode.CAR_PLAY)
            else -> {
                val preamp = when {
                    inputs.equalizer.autoPreamp -> Preamp.Auto(inputs.equalizer.effectivePreampDb)
                    // An automatic preamp is reported at any size. A manual one is reported only
                    // from 0.05 dB in magnitude, so -0.04 gives None while 0.05 gives Manual.
                    abs(inputs.equalizer.effectivePreampDb) >= NoneThresholdDb -> Preamp.Manual(inputs.equalizer.effectivePreampDb)
                    else -> Preamp.None
                }
                EqualizerState.On(inputs.equalizer.preset, preamp)
            }
        }
        // The limiter is reported on only when the EQ is on as well. limiterRuns by itself is not
        // enough.
        val limiterState = when {
            equalizerState is EqualizerState.On && inputs.limiterRuns ->
                LimiterState.On(inputs.engine)
            equalizerState is EqualizerState.On ->
                LimiterState.Off(LimiterMode.ENGINE_HAS_NONE)
            else -> LimiterState.Off(
                if ((equalizerState as EqualizerState.Off).reason == LimiterMode.DIRECT_PLAYBACK) {
                    LimiterMode.DIRECT_PLAYBACK
                } else {
                    LimiterMode.NEEDS_EQUALIZER
                },
            )
        }
        val crossfadeFacts = inputs.crossfade
        // The label is computed once and used only by the mobile-data crossfade reason.
        val codecName = inputs.file.codec?.let { codecLabel(it) }
        // Branch order decides the reported reason. A disabled crossfade reads "off" even on a
        // non-system engine or during direct playback.
        val crossfadeLength = when {
            !crossfadeFacts.enabled -> CrossfadeLength.Off(LimiterMode.DISABLED, null)
            inputs.engine != SourceType.SYSTEM -> CrossfadeLength.Off(LimiterMode.ENGINE_HAS_NONE, null)
            directPlayback -> CrossfadeLength.Off(LimiterMode.DIRECT_PLAYBACK, null)
            // The null arm only keeps the when exhaustive. The outer condition already excludes a
            // null blocker.
            crossfadeFacts.blocker != null -> when (crossfadeFacts.blocker) {
                PlaybackStopReason.RADIO -> CrossfadeLength.Off(LimiterMode.RADIO, null)
                PlaybackStopReason.REPEAT_ONE -> CrossfadeLength.Off(LimiterMode.REPEAT_ONE, null)
                PlaybackStopReason.LAST_TRACK -> CrossfadeLength.Off(LimiterMode.LAST_TRACK, null)
                // The codec name is carried only for the mobile-data reason. describeCrossfade
                // prints just the reason token, so it never reaches the log line.
                PlaybackStopReason.MOBILE_DATA -> CrossfadeLength.Off(LimiterMode.MOBILE_DATA, codecName)
                null -> throw NoWhenBranchMatchedException()
            }
            else -> CrossfadeLength.On(clampSeconds(crossfadeFacts.durationSeconds))
        }
        // Speed takes the Crossfade slot rather than adding an item, so pathItems always has seven
        // entries. For example, 1.004x gives "xfade=5.0s", while 1.25x gives "xfade=5.0s
        // speed=1.25".
        val speedEffect = if (isUnitSpeed(inputs.speed)) {
            AudioPathItem.Crossfade(crossfadeLength)
        } else {
            AudioPathItem.Speed(inputs.speed, crossfadeLength)
        }
        val output = inputs.output
        val routeState: OutputRoute = when {
            inputs.playsElsewhere -> OutputRoute.Elsewhere
            output != null -> {
                // The audio-streaming engine is compared against a fixed 44100 Hz rather than the
                // file's own rate. For example, a 48000 Hz session reports Resampled even if the
                // file tags say 48000.
                val fileRate = if (inputs.engine == SourceType.AUDIO_STREAMING) ServerTranscodeTargetSampleRate else inputs.file.sampleRate
                val sessionSampleRate = output.sampleRate
                // A known rate mismatch is checked first, so it wins over the direct-playback
                // notes.
                val note = if (fileRate != null && sessionSampleRate != null && fileRate != sessionSampleRate) {
                    SampleRateMode.Resampled(sessionSampleRate)
                } else if (directPlayback) {
                    // This branch is reached only when neither rate differs from the other or one
                    // is unknown. Two known rates here are therefore equal.
                    if (inputs.file.sampleRate != null && sessionSampleRate != null) {
                        SampleRateMode.FollowsFile
                    } else {
                        SampleRateMode.AsksToFollow
                    }
                } else {
                    null
                }
                OutputRoute.Device(output.routeName, output.kind, output.sampleRate, output.channels, note)
            }
            else -> OutputRoute.Unknown
        }
        // describe emits tokens in this list order, so reordering it changes the log line.
        pathItems = listOf(
            AudioPathItem.Source(inputs.source, inputs.file),
            AudioPathItem.Engine(inputs.engine),
            AudioPathItem.VolumeLeveling(levelingState),
            AudioPathItem.Equalizer(equalizerState),
            AudioPathItem.Limiter(limiterState),
            speedEffect,
            AudioPathItem.Output(routeState),
        )

        // Per-track detail fields: file facts, output facts (unless playing elsewhere), ReplayGain values,
        // the automatic preamp and the app volume.
        val file = inputs.file
        // When playing elsewhere, output rate, channels and device name are left out of the
        // details even if output facts exist.
        val reportedOutput = if (inputs.playsElsewhere) null else inputs.output
        details = buildList {
            file.bitRateKbps?.let { add(AudioDetail.BitRate(it)) }
            file.codec?.let { add(AudioDetail.Codec(codecLabel(it))) }
            file.bitDepth?.let { add(AudioDetail.BitDepth(it)) }
            file.sampleRate?.let { add(AudioDetail.FileSampleRate(it)) }
            reportedOutput?.sampleRate?.let { add(AudioDetail.OutputSampleRate(it)) }
            file.channels?.let { add(AudioDetail.Channels(it)) }
            reportedOutput?.channels?.let { add(AudioDetail.OutputChannels(it)) }
            inputs.replayGain.trackGain?.let { add(AudioDetail.TrackGain(it)) }
            inputs.replayGain.trackPeak?.let { add(AudioDetail.TrackPeak(it)) }
            inputs.replayGain.albumGain?.let { add(AudioDetail.AlbumGain(it)) }
            inputs.replayGain.albumPeak?.let { add(AudioDetail.AlbumPeak(it)) }
            (equalizerState as? EqualizerState.On)?.preamp
                ?.let { preamp -> if (preamp is Preamp.Auto) add(AudioDetail.AutoPreamp(preamp.db)) }
            // App volume, clamped to 0..1 and reported as a percentage.
            add(AudioDetail.AppVolume(Math.round(inputs.volume.coerceIn(0f, 1f) * 100f)))
            reportedOutput?.routeName?.let { add(AudioDetail.OutputDevice(it)) }
        }
    }

    /**
     * Builds the `[AUDIO_PATH] track=<track?> <tokens...>` line: every path item as its `key=value`
     * token, in chain order, joined with spaces. A `null` [track] is written as `<none>`.
     */
    fun describe(track: String?): String {
        val parts = buildList {
            add("[AUDIO_PATH]")
            // The track value is written as given; only a null is replaced.
            add("track=${track ?: "<none>"}")
            pathItems.forEach { add(describeItem(it)) }
        }
        return parts.joinToString(" ")
    }

    companion object {
        /** Preamp magnitude below which no manual preamp is reported. */
        private const val NoneThresholdDb = 0.05f

        /** File sample rate assumed for the audio-streaming engine. */
        private const val ServerTranscodeTargetSampleRate = 44100

        /** Display spelling of a source codec for logs. */
        fun codecLabel(codec: String): String = when (codec.lowercase()) {
            "vorbis","ogg" -> "Vorbis"
            "opus" -> "Opus"
            else -> codec.uppercase()
        }

        /** Sanitises a track name/id for the log line: Unicode combining marks (diacritics) are removed
         *  (base chars kept via NFD), then any character that isn't a plain ASCII letter/digit/`-`/`_`/`.`/`+`
         *  is written as `_`. */
        fun sanitize(text: String): String {
            // NFD splits an accented letter into its base and a combining mark, so the next step
            // can drop the mark. For example, "Café Noir" becomes "Cafe_Noir".
            val decomposed = Normalizer.normalize(text, Normalizer.Form.NFD)
            val out = StringBuilder(decomposed.length)
            decomposed.codePoints().forEach { codePoint ->
                when {
                    // Only non-spacing marks are dropped. Spacing and enclosing marks fall through
                    // and become "_".
                    Character.getType(codePoint) == Character.NON_SPACING_MARK.toInt() -> {
                        // drop combining marks
                    }
                    // The ASCII bound matters because isLetterOrDigit accepts any script. For
                    // example, "Жук" becomes "___", with one underscore per code point.
                    codePoint < 128 &&
                        (Character.isLetterOrDigit(codePoint) ||
                            codePoint == '-'.code ||
                            codePoint == '_'.code ||
                            codePoint == '.'.code ||
                            codePoint == '+'.code) ->
                        out.appendCodePoint(codePoint)
                    else -> out.append('_')
                }
            }
            // An empty input yields "_" so the token after ":" is never empty.
            return if (out.isEmpty()) "_" else out.toString()
        }

        /** Formats a number with [Locale.ROOT] so the decimal separator is always a period. */
        private fun formatNumber(format: String, value: Double): String =
            String.format(Locale.ROOT, format, value)
        /** Renders a crossfade length as its token: the off reason or the length in seconds. */
        private fun describeCrossfade(crossfade: CrossfadeLength): String = when (crossfade) {
            is CrossfadeLength.Off -> crossfade.reason.token
            is CrossfadeLength.On -> "${formatNumber("%.1f", crossfade.seconds)}s"
        }

        /** ReplayGain mode lowercased for log tokens. */
        private fun gainModeLabel(mode: GainMode): String = mode.name.lowercase()

        /** Renders one item as its `key=value` token.
         *  Keys are abbreviated where the full word is verbose (`rg=`, `eq=`, `xfade=`) but stay recognisable. */
        fun describeItem(item: AudioPathItem): String = when (item) {
            is AudioPathItem.Source -> when (val source = item.source) {
                is StreamSource.DownloadedSource ->
                    "source=downloaded${source.tier?.let { ":${sanitize(it)}" }.orEmpty()}"
                is StreamSource.StreamingCacheSource ->
                    "source=streaming-cache${source.tier?.let { ":${sanitize(it)}" }.orEmpty()}"
                StreamSource.OriginalStreamSource -> "source=original"
                is StreamSource.TranscodedSource -> "source=transcoded:${sanitize(source.codec).lowercase()}-${source.kbps}"
                StreamSource.RadioSource -> "source=radio"
                StreamSource.UnknownSource -> "source=unknown"
            }
            is AudioPathItem.Engine -> "engine=${item.engine.token}"
            is AudioPathItem.VolumeLeveling -> when (val state = item.value) {
                is LevelingState.Off -> "rg=${state.reason.token}"
                is LevelingState.Applied ->
                    "rg=${if (state.auto) "auto-" else ""}${gainModeLabel(state.mode)}:${formatNumber("%+.2f", state.db)}dB"
                is LevelingState.NoGainData ->
                    "rg=${if (state.auto) "auto-" else ""}${gainModeLabel(state.mode)}:no-data"
            }
            is AudioPathItem.Equalizer -> when (val equalizer = item.value) {
                is EqualizerState.Off -> "eq=${equalizer.reason.token}"
                is EqualizerState.On -> when (val preamp = equalizer.preamp) {
                    Preamp.None -> "eq=on:${equalizer.name.toStorageKey()}"
                    is Preamp.Auto ->
                        "eq=on:${equalizer.name.toStorageKey()}:autopreamp${formatNumber("%+.1f", preamp.db.toDouble())}"
                    is Preamp.Manual ->
                        "eq=on:${equalizer.name.toStorageKey()}:preamp${formatNumber("%+.1f", preamp.db.toDouble())}"
                }
            }
            is AudioPathItem.Limiter -> when (val limiter = item.value) {
                is LimiterState.On -> "limiter=on"
                is LimiterState.Off ->
                    "limiter=${when (limiter.reason) {
                        LimiterMode.DIRECT_PLAYBACK,
                        LimiterMode.ENGINE_HAS_NONE,
                            -> limiter.reason.token
                        else -> "off"
                    }}"
            }
            is AudioPathItem.Crossfade -> "xfade=${describeCrossfade(item.value)}"
            is AudioPathItem.Speed ->
                "xfade=${describeCrossfade(item.crossfade)} speed=${formatNumber("%.2f", item.speed)}"
            is AudioPathItem.Output -> when (val output = item.value) {
                OutputRoute.Elsewhere -> "output=elsewhere"
                OutputRoute.Unknown -> "output=unknown"
                is OutputRoute.Device -> buildString {
                    // An example result is "output=<kind>:USB_DAC:48000Hz/2ch:resampled". Each
                    // missing fact drops only its own segment.
                    append("output=${output.kind.label}")
                    output.name?.let { append(":${sanitize(it)}") }
                    output.sampleRate?.let { append(":${it}Hz") }
                    output.channels?.let { append("/${it}ch") }
                    when (output.note) {
                        is SampleRateMode.Resampled -> append(":resampled")
                        SampleRateMode.FollowsFile -> append(":follows-file")
                        SampleRateMode.AsksToFollow -> append(":asks-to-follow")
                        null -> Unit
                    }
                }
            }
        }

        /** Clamps a crossfade length to 1..12 seconds; non-finite or non-positive values become 5 seconds. */
        private fun clampSeconds(value: Double): Double = when {
            // Examples: NaN, 0 or -3 become 5.0; 0.5 becomes 1.0; 20 becomes 12.0; 7.25 stays
            // 7.25.
            !value.isFinite() || value <= 0.0 -> 5.0
            else -> value.coerceIn(1.0, 12.0)
        }

        /**
         * Speeds within 0.005 of 1.0 count as normal. For example, 0.996 and 1.004 are unit, while
         * 0.995 is not.
         */
        private fun isUnitSpeed(value: Double): Boolean = abs(value - 1.0) < 0.005
    }
}
