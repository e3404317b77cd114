/*
 * Scan progress: in flight, done with matched tracks and unreadable playlist ids plus reasons, or
 * failed with a message.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

internal sealed interface ScanState {
    data object Scanning : ScanState
    data class Done(
        val scan: SmartPlaylistScan,
        val matched: List<Track>,
        val unreadablePlaylistIds: List<String>,
        val unreadablePlaylistReasons: Map<String, String>,
    ) : ScanState
    data class Failed(val message: String) : ScanState
}
