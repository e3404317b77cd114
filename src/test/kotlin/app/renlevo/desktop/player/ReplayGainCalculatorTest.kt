/*
 * Checks the ReplayGain calculator on one fixture track. It covers which gain mode AUTO resolves
 * to for a queue, and the decibel gain taken from the track or album tag plus preamp, with any
 * boost capped by the track peak.
 */
package app.renlevo.desktop.player

import app.renlevo.android.model.GainMode
import app.renlevo.android.model.ReplayGainSettings
import app.renlevo.android.model.Track
import kotlin.test.Test
import kotlin.test.assertEquals

class ReplayGainCalculatorTest {
    private val track = Track("a", "A", albumId = "x", replayGainTrackDb = -6f, replayGainAlbumDb = -3f, replayGainTrackPeak = 0.9f)

    @Test
    fun autoPicksAlbumGainOnlyForOneKnownAlbum() {
        // AUTO resolves to ALBUM only when every queued track shares one non-null album id; a
        // second album or a null id gives TRACK.
        assertEquals(GainMode.ALBUM, ReplayGainCalculator.resolveMode(GainMode.AUTO, listOf(track, track)))
        assertEquals(GainMode.TRACK, ReplayGainCalculator.resolveMode(GainMode.AUTO, listOf(track, track.copy(albumId = "y"))))
        assertEquals(GainMode.TRACK, ReplayGainCalculator.resolveMode(GainMode.AUTO, listOf(track.copy(albumId = null))))
    }

    @Test
    fun gainIsTheTagPlusPreampInDecibels() {
        val settings = ReplayGainSettings()
        assertEquals(-6f, ReplayGainCalculator.gainFor(GainMode.TRACK, settings, track), 0.01f)
        assertEquals(-3f, ReplayGainCalculator.gainFor(GainMode.ALBUM, settings, track), 0.01f)
        // Preamp adds to the tag: -6 + 5 = -1 dB. At preamp 12 the sum of +6 dB would push the 0.9
        // peak over full scale, so the cap applies instead.
        assertEquals(-1f, ReplayGainCalculator.gainFor(GainMode.TRACK, settings.copy(preampDb = 5f), track), 0.01f)
        // A boost is held under full scale: 1 / 0.9 is about +0.92 dB.
        assertEquals(0.92f, ReplayGainCalculator.gainFor(GainMode.TRACK, settings.copy(preampDb = 12f), track), 0.01f)
        assertEquals(0f, ReplayGainCalculator.gainFor(GainMode.OFF, settings, track))
        assertEquals(0f, ReplayGainCalculator.gainFor(GainMode.TRACK, settings, null))
    }
}
