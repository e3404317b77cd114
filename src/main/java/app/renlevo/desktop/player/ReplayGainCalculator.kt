package app.renlevo.desktop.player

import app.renlevo.android.model.GainMode
import app.renlevo.android.model.calculateGain
import app.renlevo.android.model.ReplayGainSettings
import app.renlevo.android.model.Track
import kotlin.math.log10

/**
 * Gain policy for native playback.
 */
object ReplayGainCalculator {
    /** Resolve AUTO per snapshot: a single known album means ALBUM
     * gain, scattered/unknown-album gets TRACK gain. Other modes are
     * returned as they are. */
    fun resolveMode(mode: GainMode, tracks: List<Track>): GainMode =
        when (mode) {
            GainMode.AUTO -> {
                val distinctAlbums = tracks.map { it.albumId }.distinct()
                // For example, ids [a, a] give ALBUM; [a, b], [a, null], all-null or an empty list
                // give TRACK.
                if (distinctAlbums.size == 1 && distinctAlbums.single() != null) GainMode.ALBUM
                else GainMode.TRACK
            }
            else -> mode
        }

    /** Gain in dB for a resolved mode, floored at -60 dB; 0 dB when
     * there's no track or gain is off. */
    fun gainFor(mode: GainMode, settings: ReplayGainSettings, track: Track?): Float {
        // AUTO must be resolved by resolveMode first.
        require(mode != GainMode.AUTO) { "resolve AUTO before asking for a gain" }
        if (track == null || mode == GainMode.OFF) return 0f
        val linear = calculateGain(
            settings.copy(mode = mode),
            trackGainDb = track.replayGainTrackDb,
            albumGainDb = track.replayGainAlbumDb,
            peak = track.replayGainTrackPeak,
            albumContext = mode == GainMode.ALBUM
        )
        // log10 of zero is negative infinity and of a negative value NaN, so those go straight to
        // the floor.
        if (linear <= 0f) return -60f
        val db = (20.0 * log10(linear.toDouble())).toFloat()
        // For example, linear 0.5 gives about -6.02 dB; 0.0001 gives -80 dB, floored to -60.
        return db.coerceAtLeast(-60f)
    }
}
