/*
 * Turns a fixed id-to-track map into a suspend lookup, where a missing key yields null.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track

class LookupTrackInMap(private val tracks: Map<String, Track>) : suspend (String) -> Track? {
    override suspend operator fun invoke(key: String): Track? = tracks[key]
}
