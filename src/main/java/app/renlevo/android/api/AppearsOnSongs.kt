package app.renlevo.android.api

import app.renlevo.android.model.Track

/**
 * Songs for an artist's "Appears On" section.
 * @param songs the songs found.
 * @param hitTheCap true if the number of songs hit the scan's cap.
 */
data class AppearsOnSongs(val songs: List<Track>, val hitTheCap: Boolean)
