/*
 * Bundles a scan with its matched tracks, a list of unreadable playlist ids, and a string-keyed
 * map of reason strings.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

internal data class SmartPlaylistResolution(
    val scan: SmartPlaylistScan,
    val matched: List<Track>,
    val unreadablePlaylistIds: List<String>,
    val unreadablePlaylistReasons: Map<String, String>,
)
