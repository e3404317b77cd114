/*
 * Gives a content type for each grid index.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

internal class TrackGridTypeSecond(
    private val tracks: List<Track>,
) {
    internal fun contentType(i: Int): Any? {
        // Indexing still throws for an invalid i.
        tracks[i]
        // Returns null for every index.
        return null
    }
}
