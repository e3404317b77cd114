/*
 * Declares suspending reads against the connected library: whether it is scanning, its scan
 * status, track search, and id-to-name resolution.
 */
package app.renlevo.desktop.librarydoctor

import app.renlevo.android.model.ScanStatus
import app.renlevo.android.model.Track

/** Reads from whatever library is connected. */
interface LibraryRepository {
    suspend fun isScanning(): Boolean

    /**
     * The nullable result lets an implementation report no status at all.
     */
    suspend fun scanStatus(): ScanStatus?

    suspend fun findTracks(query: String): List<Track>

    suspend fun resolveNames(ids: List<String>): Map<String, String>
}
