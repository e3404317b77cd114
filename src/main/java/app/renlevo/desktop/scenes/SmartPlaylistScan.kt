/*
 * Pairs a track list with a Boolean truncated flag, compared by value.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

internal data class SmartPlaylistScan(
    val tracks: List<Track>,
    val truncated: Boolean,
)
