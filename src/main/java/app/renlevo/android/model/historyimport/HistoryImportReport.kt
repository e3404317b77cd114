/*
 * Works out what a history import would do against the library without changing anything. It
 * resolves the bundle's plays, liked songs, albums and artists, and playlists to library ids
 * through one shared ImportIndex. It then drops whatever the server has already starred or the
 * ledger already records. build starts from the bundle's skip counters and adds a play plan from
 * ImportPlanner only when the bundle has plays. It then fills in the star and playlist fields with
 * a final copy, and the small predicates read that finished report.
 */
package app.renlevo.android.model.historyimport

import app.renlevo.android.model.Track

data class HistoryImportReport(
    val source: ImportSource,
    val plan: ImportPlayPlan = ImportPlayPlan(),
    val skippedShort: Int = 0,
    val skippedNotMusic: Int = 0,
    val ignoredAccountHistory: Boolean = false,
    val skippedPlainYouTube: Int = 0,
    val serverHistoryChecked: Boolean = false,
    val plays: ImportStatus = ImportStatus.Unavailable(UnavailableReason.NOT_NAVIDROME),
    val likedSongsTotal: Int = 0,
    val likedSongsMatched: Int = 0,
    val songsToStar: List<String> = emptyList(),
    val albumsToStar: List<String> = emptyList(),
    val artistsToStar: List<String> = emptyList(),
    val unmatchedLikes: List<ImportedTrackRef> = emptyList(),
    val playlistsTotal: Int = 0,
    val playlistsToCreate: List<PlaylistToCreate> = emptyList(),
) {
    fun hasAnyToStar() = songsToStar.isNotEmpty() || albumsToStar.isNotEmpty() || artistsToStar.isNotEmpty()
    /**
     * This is true only when the status is exactly Ready. The default status is Unavailable, so a
     * report built from a bundle without plays is never pending.
     */
    fun hasPendingPlays() = plays == ImportStatus.Ready && plan.toSend.isNotEmpty()
    fun totalToStar() = songsToStar.size + albumsToStar.size + artistsToStar.size

    companion object {
        /**
         * The id is lowercased, so names that differ only in case from the same source share one
         * ledger key.
         */
        fun entryKey(source: ImportSource, sourceId: String) = "${source.raw}|${sourceId.lowercase()}"

        fun build(
            bundle: ImportBundle,
            source: ImportSource,
            navidromeTracks: List<Track>,
            ledger: ImportLedger,
            playsStatus: ImportStatus,
            serverPlays: List<ServerPlayStamp>?,
            serverStarred: StarredIds?,
        ): HistoryImportReport {
            val index = ImportIndex(navidromeTracks)
            var report = HistoryImportReport(
                source = source,
                skippedShort = bundle.skippedShort,
                skippedNotMusic = bundle.skippedNotMusic,
                ignoredAccountHistory = bundle.ignoredAccountHistory,
                skippedPlainYouTube = bundle.skippedPlainYouTube,
            )
            // With no plays, the plan stays empty, plays stays Unavailable and
            // serverHistoryChecked stays false, whatever playsStatus was passed in.
            if (bundle.plays.isNotEmpty()) {
                // A null server history is planned as an empty list, so no play is treated as
                // already on the server; serverHistoryChecked records that difference.
                report = report.copy(
                    plan = ImportPlanner.buildPlan(bundle.plays, index, ledger, serverPlays ?: emptyList()),
                    serverHistoryChecked = serverPlays != null,
                    plays = playsStatus,
                )
            }
            // A null starred set means nothing counts as already starred, so every resolved like
            // is proposed.
            val starred = serverStarred ?: StarredIds()
            var matched = 0
            val songsToStar = mutableListOf<String>()
            val unmatched = mutableListOf<ImportedTrackRef>()
            val seenSongIds = mutableSetOf<String>()
            // Every resolved like is counted, including ones already starred or repeated, so
            // likedSongsMatched can exceed songsToStar.size. songsToStar keeps first-seen order
            // without repeats.
            for (t in bundle.likedSongs) {
                val id = index.findTrack(t)?.id
                if (id == null) {
                    unmatched.add(t)
                    continue
                }
                matched++
                if (id !in starred.songs && seenSongIds.add(id)) songsToStar.add(id)
            }
            // Albums and artists that do not resolve are dropped without being listed anywhere.
            // The rest are deduplicated, stripped of starred ids and sorted.
            val albums = bundle.likedAlbums.mapNotNull { index.findAlbumId(it) }.distinct().filter { it !in starred.albums }.sorted()
            val artists = bundle.likedArtists.mapNotNull { index.findArtistId(it) }.distinct().filter { it !in starred.artists }.sorted()

            val playlists = mutableListOf<PlaylistToCreate>()
            for (p in bundle.playlists) {
                val key = entryKey(source, p.name)
                // A playlist already in the ledger is skipped, as is one with no resolvable
                // tracks, but both still count in playlistsTotal. Track ids are not deduplicated.
                if (ledger.hasPlaylist(key)) continue
                val ids = p.tracks.mapNotNull { index.findTrack(it)?.id }
                if (ids.isNotEmpty()) playlists.add(PlaylistToCreate(p.name, ids, key))
            }

            return report.copy(
                likedSongsTotal = bundle.likedSongs.size,
                likedSongsMatched = matched,
                songsToStar = songsToStar,
                albumsToStar = albums,
                artistsToStar = artists,
                unmatchedLikes = unmatched,
                playlistsTotal = bundle.playlists.size,
                playlistsToCreate = playlists,
            )
        }
    }
}
