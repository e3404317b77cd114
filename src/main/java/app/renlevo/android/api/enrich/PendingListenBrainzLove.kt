/*
 * Serializable record of a queued track love, carrying its queue time, retry count and optional
 * recording MBID.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
data class PendingListenBrainzLove(
    val artist: String,
    val track: String,
    val album: String? = null,
    val queuedAtMs: Long = 0L,
    val attempts: Int = 0,
    val recordingMbid: String? = null,
) {
    /**
     * Case-insensitive identity from artist and track alone, so "Foo","Bar" gives "foo|bar"; album
     * and MBID never affect it.
     */
    val key: String get() = "${artist.lowercase()}|${track.lowercase()}"
}
