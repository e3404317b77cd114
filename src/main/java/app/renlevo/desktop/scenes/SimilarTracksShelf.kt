package app.renlevo.desktop.scenes

import androidx.compose.foundation.ContextMenuItem
import app.renlevo.android.api.enrich.LastFmSimilarTrack
import app.renlevo.android.model.ExternalLinks
import app.renlevo.android.model.MusicBrainzLinks
import app.renlevo.android.model.MusicBrainzLinks.MusicBrainzEntityType
import app.renlevo.android.model.ShelfBuilder
import app.renlevo.android.model.Track

/**
 * State of the similar-tracks shelf, plus the [ContextMenuItem]s leading out to the third-party
 * music-data sites for a track or a not-in-library entry.
 *
 * Site entries are only offered when [onOpenUrl] is set, each one gated by its own flag:
 *  * Last.fm on [offerLastFm],
 *  * ListenBrainz on [offerListenBrainz],
 *  * MusicBrainz only for full [Track]s ([buildMenuForTrack]), looked up as a recording.
 */
data class SimilarTracksShelf(
    val tracks: List<Track> = emptyList(),
    val missing: Int = 0,
    val onPlay: ((Track) -> Unit)? = null,
    val onOpenOnLastFm: (() -> Unit)? = null,
    /** Whether the shelf is rendered at all. */
    val shown: Boolean = true,
    /** Similar tracks that are not in the library. */
    val notInLibrary: List<LastFmSimilarTrack> = emptyList(),
    /** Whether the not-in-library tiles are switched off ([notInLibrary] is still readable). */
    val hideNotInLibrary: Boolean = false,
    /** Opens an external URL (the third-party music-data sites). `null` ⇒ no site menu items. */
    val onOpenUrl: ((String) -> Unit)? = null,
    /** Whether to offer "Show on Last.fm". */
    val offerLastFm: Boolean = false,
    /** Whether to offer "Show on ListenBrainz". */
    val offerListenBrainz: Boolean = false,
) {
    /** [notInLibrary] as arranged for the shelf with [hideNotInLibrary] applied. */
    val filteredNotInLibrary: List<LastFmSimilarTrack>
        get() = ShelfBuilder.buildSimilarTiles(emptyList(), notInLibrary, hideNotInLibrary).notInLibrary

    /** A track's external-site menu, including the MusicBrainz recording entry. */
    fun buildMenuForTrack(track: Track): List<ContextMenuItem> =
        buildMenuItems(track.artist, track.title, track.musicBrainzId, recordingMenu = true)

    /** A not-in-library entry's external-site menu; it has no MBID, so no MusicBrainz entry. */
    fun buildMenuForEnrichment(m: LastFmSimilarTrack): List<ContextMenuItem> =
        buildMenuItems(m.artistName, m.title, null, recordingMenu = false)

    /**
     * Items come in a fixed order: Last.fm, ListenBrainz, MusicBrainz. Any site whose URL builder
     * returns null is left out, so the list may be shorter or empty.
     */
    private fun buildMenuItems(
        artist: String?,
        title: String,
        musicBrainzId: String?,
        recordingMenu: Boolean,
    ): List<ContextMenuItem> =
        buildList {
            // Without a URL opener no item could act, so the whole menu is empty and the site
            // flags are ignored.
            val open = onOpenUrl ?: return@buildList
            if (offerLastFm) {
                // Built from artist and title only, so tracks and not-in-library entries get the
                // same kind of link.
                ExternalLinks.trackUrl(artist, title)?.let { url ->
                    add(ContextMenuItem("Show on Last.fm") { open(url) })
                }
            }
            if (offerListenBrainz) {
                // Receives the MBID when there is one. For not-in-library entries it is always
                // null.
                ExternalLinks.listenBrainzTrackUrl(musicBrainzId, artist)?.let { url ->
                    add(ContextMenuItem("Show on ListenBrainz") { open(url) })
                }
            }
            if (recordingMenu) {
                // Offered for library tracks only. The flag is false for not-in-library entries
                // even if an MBID were known.
                MusicBrainzLinks.url(MusicBrainzEntityType.RECORDING, musicBrainzId)?.let { url ->
                    add(ContextMenuItem("Show on MusicBrainz") { open(url) })
                }
            }
        }
}
