package app.renlevo.desktop.rockbox

import app.renlevo.android.model.StreamParams
import app.renlevo.android.model.SupportedSuffixes
import app.renlevo.android.model.Track

object RockboxTranscodeResolver {

    /** With "raw", a track whose suffix is supported is requested as FLAC instead. */
    fun resolveTranscodePlan(track: Track, settings: RockboxSendSettings): StreamParams {
        return when (settings.subsonicFormat) {
            "raw" -> {
                // A supported suffix is requested as FLAC, so the output is lossless no matter
                // what the source file format is.
                if (hasSupportedSuffix(track)) {
                    StreamParams(maxBitRateKbps = null, format = "flac")
                } else {
                    // Any other suffix, or none, asks for the file as it is, with no bitrate cap.
                    StreamParams(maxBitRateKbps = null, format = "raw")
                }
            }
            else -> StreamParams(maxBitRateKbps = settings.bitrateKbps, format = settings.subsonicFormat)
        }
    }

    fun formatName(settings: RockboxSendSettings): String = settings.subsonicFormat

    fun outputExtension(track: Track, settings: RockboxSendSettings): String {
        if (settings.subsonicFormat != "raw") return settings.fileExtension
        // This must match resolveTranscodePlan, so the extension agrees with the format actually
        // requested.
        if (hasSupportedSuffix(track)) return "flac"
        val suffix = track.suffix?.trim()?.lowercase()
        if (!suffix.isNullOrEmpty()) return suffix
        // Used only when there is no suffix; an unknown or missing content type falls back to
        // "mp3".
        val contentType = track.contentType?.lowercase()?.trim().orEmpty()
        return when (contentType) {
            "audio/x-flac", "audio/flac" -> "flac"
            "audio/mpeg" -> "mp3"
            "audio/m4a", "audio/mp4" -> "m4a"
            "audio/ogg" -> "ogg"
            "application/ogg" -> "ogg"
            "audio/opus" -> "opus"
            "audio/wav", "audio/x-wav" -> "wav"
            "audio/aiff", "audio/x-aiff" -> "aiff"
            else -> "mp3"
        }
    }

    fun displayLabel(settings: RockboxSendSettings): String {
        return if (settings.subsonicFormat == "raw") {
            "Original (no transcode)"
        } else {
            "${settings.subsonicFormat.uppercase()} · ${settings.bitrateKbps} kbps"
        }
    }

    private fun hasSupportedSuffix(track: Track): Boolean {
        val suffix = track.suffix?.lowercase()?.trim()
        // A null suffix never counts as supported.
        return suffix in SupportedSuffixes.losslessFormats && track.suffix != null
    }
}
