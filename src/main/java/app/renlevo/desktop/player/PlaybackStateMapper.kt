/*
 * Turns a snapshot of player facts into an AudioPathInputs value that describes the audio path,
 * and offers helpers to label it as a file name. buildState decides whether the playing URL is the
 * downloaded file, then passes replay gain and equalizer work to buildReplayGain and
 * buildEqualizer. During radio playback the track is dropped, so file and gain facts come out
 * empty. isSamePath turns every parse or resolve failure into false.
 */
package app.renlevo.desktop.player

import app.renlevo.android.model.AudioPathInputs
import app.renlevo.android.model.AudioPathInputs.CrossfadeFacts
import app.renlevo.android.model.AudioPathInputs.EqualizerFacts
import app.renlevo.android.model.AudioPathInputs.FileFacts
import app.renlevo.android.model.AudioPathInputs.ReplayGainFacts
import app.renlevo.android.model.AudioPathInputs.StreamSource
import app.renlevo.android.model.AudioCodec
import app.renlevo.android.model.CrossfadeSettings
import app.renlevo.android.model.CustomEqualizerPreset
import app.renlevo.android.model.EqualizerFilterType
import app.renlevo.android.model.EqualizerSelection
import app.renlevo.android.model.EqualizerSettings
import app.renlevo.android.model.GainMode
import app.renlevo.android.model.PlaybackStopReason
import app.renlevo.android.model.ReplayGainSettings
import app.renlevo.android.model.SourceType
import app.renlevo.android.model.Track
import java.net.URI
import java.nio.file.Path
import java.nio.file.Paths
import java.text.Normalizer

object PlaybackStateMapper {
  /**
   * Here index is the current position in queue, and downloadTier counts only when playingUrl
   * resolves to downloadedFile.
   */
  data class Facts(
    val track: Track?,
    val queue: List<Track>,
    val index: Int,
    val playingUrl: String?,
    val downloadedFile: Path?,
    val downloadTier: String?,
    val isRadio: Boolean,
    val isRepeatOne: Boolean,
    val directPlayback: Boolean,
    val replayGain: ReplayGainSettings,
    val equalizer: EqualizerSettings,
    val savedEqualizerPresets: List<CustomEqualizerPreset>,
    val crossfade: CrossfadeSettings,
    val speed: Double,
    val volume: Float,
    val playsElsewhere: Boolean,
    val output: AudioPathInputs.OutputFacts?,
  )

  fun buildState(s: Facts): AudioPathInputs {
    /**
     * Counts as local only when both the URL and the download exist and resolve to the same
     * absolute, normalized path.
     */
    val local = s.playingUrl != null && s.downloadedFile != null && isSamePath(s.playingUrl, s.downloadedFile)
    // Tier only used for local files.
    val source = StreamSource.create(s.playingUrl, local, s.isRadio, if (local) s.downloadTier else null)
    /**
     * Radio streams get no track, so every FileFacts field and all track-based replay gain values
     * become null.
     */
    val current = s.track.takeIf { !s.isRadio }
    /**
     * Engine is always reported as SYSTEM, and the limiter as not running. Crossfade's hasNext is
     * true only when a later queue entry exists: with 5 tracks, indices 0 to 3 qualify while 4 or
     * -1 do not.
     */
    return AudioPathInputs(
      source = source,
      engine = SourceType.SYSTEM,
      directPlayback = s.directPlayback,
      file =
        FileFacts(
          codec = current?.suffix,
          bitRateKbps = current?.bitRate,
          bitDepth = current?.bitDepth,
          sampleRate = current?.samplingRate,
          channels = current?.channelCount,
        ),
      replayGain = buildReplayGain(s.replayGain, s.queue, current),
      equalizer = buildEqualizer(s.equalizer, s.savedEqualizerPresets),
      crossfade =
        CrossfadeFacts(
          enabled = s.crossfade.enabled,
          durationSeconds = s.crossfade.safeSeconds.toDouble(),
          blocker =
            PlaybackStopReason.blockerFor(
              radio = s.isRadio,
              repeatOne = s.isRepeatOne,
              hasNext = s.index in 0 until (s.queue.size - 1),
              timedRadioRecording = false,
            ),
        ),
      speed = s.speed,
      volume = s.volume,
      playsElsewhere = s.playsElsewhere,
      output = s.output,
      limiterRuns = false,
    )
  }

  fun buildReplayGain(
    replayGain: ReplayGainSettings,
    queue: List<Track>,
    track: Track?,
  ): ReplayGainFacts {
    val requested = replayGain.mode
    // The requested mode is resolved against the whole queue, so the applied gain follows the
    // resolved mode, not the requested one.
    val resolved = ReplayGainCalculator.resolveMode(requested, queue)
    // Per-measure availability.
    val available =
      when (resolved) {
        GainMode.TRACK -> track?.replayGainTrackDb != null
        // Album mode also counts as available when only a track gain exists.
        GainMode.ALBUM -> track?.replayGainAlbumDb != null || track?.replayGainTrackDb != null
        else -> false
      }
    // Null when there is no track, when the needed measure is missing, or when the mode resolves
    // to OFF.
    val gainDb =
      if (track != null && available && resolved != GainMode.OFF) {
        ReplayGainCalculator.gainFor(resolved, replayGain, track)
      } else {
        null
      }
    // Both the requested and the resolved mode are reported, and album peak is always null.
    return ReplayGainFacts(
      mode = requested,
      resolvedMode = resolved,
      appliedDb = gainDb?.toDouble(),
      trackGain = track?.replayGainTrackDb?.toDouble(),
      trackPeak = track?.replayGainTrackPeak?.toDouble(),
      albumGain = track?.replayGainAlbumDb?.toDouble(),
      albumPeak = null,
    )
  }

  fun buildEqualizer(
    eq: EqualizerSettings,
    savedPresets: List<CustomEqualizerPreset>,
  ): EqualizerFacts {
    // A disabled equalizer reports DEFAULT whatever its other settings are.
    if (!eq.enabled) return EqualizerFacts.DEFAULT
    // The filter types are kept only when there are exactly ten; any other count, such as 9 or 0,
    // is replaced by EqualizerFilterType.peakingList().
    val types =
      if (eq.types.size == 10) {
        eq.types
      } else {
        EqualizerFilterType.peakingList()
      }
    val selection =
      EqualizerSelection.of(
        bandsDb = eq.effectiveBandsDb,
        frequenciesHz = eq.frequencies,
        qValues = eq.qs,
        filterTypes = types,
        preampDb = eq.preampDb,
        parameters = eq.parametric,
        savedPresets = savedPresets,
      )
    // effectivePreampDb comes from Equalizer.outputGain over the whole settings, not from
    // eq.preampDb directly.
    return EqualizerFacts(
      enabled = true,
      bypassedInCar = false,
      preset = selection,
      autoPreamp = eq.autoPreamp,
      effectivePreampDb = Equalizer.outputGain(eq),
    )
  }

  fun isSamePath(
    url: String,
    path: Path,
  ): Boolean {
    // A URL or path that cannot be parsed or resolved counts as a mismatch.
    val urlPath =
      runCatching {
        // file: URLs, in any case, go through URI, which decodes percent escapes:
        // file:/tmp/a%20b.flac becomes /tmp/a b.flac. Any other string is taken as a plain
        // filesystem path.
        if (url.startsWith("file:", ignoreCase = true)) Paths.get(URI(url)) else Paths.get(url)
      }.getOrElse { return false }
    return runCatching {
      // Both sides are made absolute and normalized, so relative forms and . or .. segments
      // compare equal; symbolic links are not resolved.
      urlPath.toAbsolutePath().normalize() == path.toAbsolutePath().normalize()
    }.getOrDefault(false)
  }

  /**
   * Describes the codec with the given extension, then makes the text ASCII-safe for use as a file
   * name.
   */
  fun buildFileName(
    audioPathState: AudioCodec,
    extension: String?,
  ): String = toAsciiSafe(audioPathState.describe(extension))

  // Decomposes precomposed characters so accents drop rather than turn into underscores.
  fun toAsciiSafe(label: String): String {
    // NFD splits é into e followed by a combining acute accent, which the loop then skips.
    val normalized = Normalizer.normalize(label, Normalizer.Form.NFD)
    return buildString(normalized.length) {
      for (c in normalized) {
        if (Character.getType(c) == Character.NON_SPACING_MARK.toInt()) continue
        // Only printable ASCII from space to tilde survives, and any other character becomes an
        // underscore. For example, ß does not decompose, so Straße yields Stra_e.
        append(if (c in '\u0020'..'\u007E') c else '_')
      }
    }
  }
}
