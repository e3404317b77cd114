/*
 * Mirrors the remote library into the local index store in one suspendable pass: artists, then
 * albums, then songs. Each item becomes a StagedRow with a digest, and a row is upserted only when
 * its digest differs from the stored one. Before any listing, the stored snapshot and an
 * album-detail gate response decide whether the whole pass can be skipped. With more than one
 * music folder, extra per-folder listings map artists and albums to folders, and the album map
 * also places songs. Artists and albums are written only after their full listing, songs page by
 * page, and the sync meta only at the very end.
 */
package app.renlevo.android.api.sync

import app.renlevo.android.api.SubsonicException
import app.renlevo.android.model.Album
import app.renlevo.android.model.Artist
import app.renlevo.android.model.DedupingPager
import app.renlevo.android.model.Track
import app.renlevo.android.model.offline.Fnv1aHasher
import app.renlevo.android.model.offline.LibrarySyncSnapshot
import app.renlevo.android.model.offline.SyncPhase
import app.renlevo.android.model.offline.SyncPredicates

/**
 * Pulls artists, albums and songs from [source], stores the rows whose digest changed in
 * [store], removes rows that are no longer present upstream and then advances the sync meta.
 */
class LibrarySync(
    private val source: LibrarySource,
    private val store: LibraryIndexStore,
    private val pageSize: Int = 500,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Reports each phase change and running counts through onProgress. Returns Unchanged with the
    // stored snapshot, or Synced with the re-read meta and counters.
    suspend fun run(
        force: Boolean,
        onProgress: suspend (LibrarySyncProgress) -> Unit,
    ): SyncResult {
        var requests = 0
        var written = 0
        var removed = 0

        onProgress(LibrarySyncProgress(SyncPhase.CHECKING, 0))
        val snapshot = store.getMeta()

        // gate: unchanged since the stored baseline
        val gate = try {
            // requests is counted only if the call returns. An ApiErrorException leaves gate null,
            // so the check below gets a null lastModified and a letterCount of 0. Any other
            // exception propagates out of run.
            source.loadAlbumDetail(snapshot?.lastModified).also { requests++ }
        } catch (_: SubsonicException.ApiErrorException) {
            null
        }
        // Evaluated even without a snapshot. When true, the full pass runs whatever the gate
        // reports.
        val requiresFullSync = SyncPredicates.hasAlbumsWithoutSongs(source.syncKey(), snapshot)
        if (snapshot != null && !requiresFullSync &&
            SyncPredicates.isUnchangedSince(force, snapshot, gate?.lastModified, gate?.letterCount ?: 0)
        ) {
            return SyncResult.Unchanged(snapshot)
        }
        // decides, together with the gate, which baseline is stored at the end
        val changeDetection = source.supportsChangeDetection()

        // Library folders
        val folders = source.listMusicFolders()
        requests += 1
        // Fallback folder for albums and songs. With zero or several folders this is null, so rows
        // without a mapped folder get an empty string.
        val singleFolderId = if (folders.size == 1) folders[0].id else null

        // Artists
        onProgress(LibrarySyncProgress(SyncPhase.ARTISTS, 0))

        // The unfiltered summary fixes the artist order and supplies the ignoredArticles written
        // with the meta.
        val answer = source.loadLibrarySummary(emptyList())
        requests += 1

        val artistFolders = HashMap<String, MutableList<String>>()
        if (folders.size > 1) {
            for (folder in folders) {
                val letters = source.loadLibrarySummary(listOf(folder.id)).letters
                requests += 1
                for (letter in letters) {
                    for (artist in letter.artists) {
                        // An artist listed in several folders collects each folder id. Repeats are
                        // removed later by distinct().
                        artistFolders.getOrPut(artist.id) { mutableListOf() }.add(folder.id)
                    }
                }
            }
        }

        val artistRows = ArrayList<StagedRow>()
        val seenArtists = HashSet<String>()
        var ordinal = 0
        for (letter in answer.letters) {
            for (artist in letter.artists) {
                // The first occurrence of an artist id wins. ordinal advances only for new ids, so
                // positions run 0 to n-1 without gaps.
                if (seenArtists.add(artist.id)) {
                    val blob = SyncJson.encode(Artist.serializer(), artist)
                    // Shadows the outer folders list. For example, ids [b, a, b] become [a, b]
                    // before joining, so the key does not depend on folder order or repeats.
                    val folders = Fnv1aHasher.joinWithPipes(
                        (artistFolders[artist.id] ?: emptyList()).distinct().sorted()
                    )
                    // The digest covers the payload, position, folder key and letter name. An
                    // artist that only moves position or letter is still rewritten.
                    val digest = Fnv1aHasher.hashFields(blob, ordinal, folders, letter.name)
                    artistRows += StagedRow(
                        id = artist.id,
                        position = ordinal,
                        library = folders,
                        link = letter.name,
                        coverArtId = artist.coverArtId ?: "",
                        disc = 0,
                        track = 0,
                        payload = blob,
                        digest = digest,
                    )
                    ordinal++
                }
            }
        }

        // first is the number of rows upserted, second the number of rows deleted.
        val artistPair = storeChanged(artistRows, SyncTable.ARTIST)
        written += artistPair.first
        removed += artistPair.second
        onProgress(LibrarySyncProgress(SyncPhase.ALBUMS, 0))

        // Albums, deduplicated across pages via DedupingPager.
        val albums = ArrayList<Album>()
        val seenAlbums = HashSet<String>()
        val albumPager = DedupingPager(pageSize)
        var offset = 0
        while (true) {
            // offset advances by the raw page size, not the deduplicated count, so it keeps
            // following the server's positions.
            val page = source.listAlbums(offset, pageSize, folderIds = emptyList())
            requests += 1
            for (album in albumPager.dedupeBy(page, key = { it.id })) {
                // Guards uniqueness across the whole listing, in addition to the pager's own
                // dedupe.
                if (seenAlbums.add(album.id)) {
                    albums += album
                }
            }
            onProgress(LibrarySyncProgress(SyncPhase.ALBUMS, albums.size))
            if (albumPager.isReachedEnd) break
            offset += page.size
        }

        // With several folders, remember the first folder each album was listed in.
        val albumFolders = HashMap<String, String>()
        if (folders.size > 1) {
            for (folder in folders) {
                var folderOffset = 0
                val folderPager = DedupingPager(pageSize)
                while (true) {
                    val page = source.listAlbums(folderOffset, pageSize, folderIds = listOf(folder.id))
                    requests += 1
                    for (album in folderPager.dedupeBy(page, key = { it.id })) {
                        // putIfAbsent keeps the first folder in listMusicFolders order when an
                        // album appears in several folders.
                        albumFolders.putIfAbsent(album.id, folder.id)
                    }
                    if (folderPager.isReachedEnd) break
                    folderOffset += page.size
                }
            }
        }

        val albumRows = ArrayList<StagedRow>(albums.size)
        albums.forEachIndexed { index, album ->
            val blob = SyncJson.encode(Album.serializer(), album)
            // Precedence is the mapped folder, then the single folder, then an empty string.
            val folderId = albumFolders[album.id] ?: singleFolderId ?: ""
            // Credit ids keep their credit order, with null or empty ids dropped. For credits [x,
            // null, ""] and artistId y, the key is built from [x, y]. With artistId x it stays
            // [x].
            val artistIds = album.credits
                .mapNotNull { credit -> credit.id?.takeIf { it.isNotEmpty() } }
                .toMutableList()
            album.artistId
                ?.takeIf { it.isNotEmpty() && !artistIds.contains(it) }
                ?.let { artistIds += it }
            val artistKey = Fnv1aHasher.joinWithPipes(artistIds)
            albumRows += StagedRow(
                id = album.id,
                position = index,
                library = folderId,
                link = artistKey,
                coverArtId = album.coverArtId ?: "",
                disc = 0,
                track = 0,
                payload = blob,
                digest = Fnv1aHasher.hashFieldsWithTag(blob, index, folderId, artistKey),
            )
        }
        val albumPair = storeChanged(albumRows, SyncTable.ALBUM)
        written += albumPair.first
        removed += albumPair.second
        onProgress(LibrarySyncProgress(SyncPhase.SONGS, 0))

        // Songs are written page by page, only where the digest changed.
        val existingSongs = store.getDigests(SyncTable.SONG)
        // Stored digests are read once, before paging. Every song id seen this pass is collected
        // so stale rows can be found afterwards.
        val seenSongs = HashSet<String>(existingSongs.size)
        var songOffset = 0
        var songOrdinal = 0
        val songPager = DedupingPager(pageSize)
        while (true) {
            val page = source.listTracks(songOffset, pageSize, folderIds = emptyList())
            requests += 1
            val songRows = ArrayList<StagedRow>()
            for (song in songPager.dedupeBy(page, key = { it.id })) {
                if (seenSongs.add(song.id)) {
                    val blob = SyncJson.encode(Track.serializer(), song)
                    val albumId = song.albumId ?: ""
                    val folderId = albumFolders[albumId] ?: singleFolderId ?: ""
                    val digest = Fnv1aHasher.hashFieldsWithScope(blob, songOrdinal, folderId, albumId)
                    // A new song has no stored digest and is always written. An unchanged song is
                    // skipped but still advances songOrdinal and counts as seen.
                    if (existingSongs[song.id] != digest) {
                        songRows += StagedRow(
                            id = song.id,
                            position = songOrdinal,
                            library = folderId,
                            link = albumId,
                            coverArtId = song.coverArtId ?: "",
                            disc = song.discNumber ?: 0,
                            track = song.trackNumber ?: 0,
                            payload = blob,
                            digest = digest,
                        )
                    }
                    songOrdinal++
                }
            }
            if (songRows.isNotEmpty()) {
                // Writing each page as it arrives keeps at most one page of rows in memory.
                store.upsert(songRows, SyncTable.SONG)
                written += songRows.size
            }
            onProgress(LibrarySyncProgress(SyncPhase.SONGS, songOrdinal))
            if (songPager.isReachedEnd) break
            songOffset += page.size
        }
        // Deletion waits until all pages are read. If an earlier call throws, old rows stay, pages
        // already upserted remain, and the meta is not advanced.
        val staleSongs = existingSongs.keys.filter { !seenSongs.contains(it) }
        store.delete(staleSongs, SyncTable.SONG)
        removed += staleSongs.size

        // Save
        onProgress(LibrarySyncProgress(SyncPhase.SAVING, songOrdinal))
        // SyncPredicates.pick chooses the baseline from change-detection support, the stored value
        // and the gate value.
        val baseline = SyncPredicates.pick(changeDetection, snapshot?.lastModified, gate?.lastModified)
        val nowMs = clock()
        // A null ignoredArticles is stored as an empty list.
        store.writeMeta(baseline, nowMs, answer.ignoredArticles.orEmpty())

        // Re-read the stored meta; fall back to the values just written.
        val newMeta = store.getMeta() ?: LibrarySyncSnapshot(
            lastModified = baseline, completedAtMs = nowMs,
            artistCount = 0, albumCount = 0, songCount = 0,
        )
        // In the fallback snapshot all counts are zero. The change counters come from this run
        // only.
        return SyncResult.Synced(
            newMeta,
            LibrarySyncChanges(written = written, removed = removed, requests = requests),
        )
    }

    // Upserts rows whose digest differs, in chunks of 1000, then deletes stored ids absent from
    // rows. It returns the upserted and deleted counts. An empty rows list deletes every stored id
    // in the table.
    private suspend fun storeChanged(rows: List<StagedRow>, table: SyncTable): Pair<Int, Int> {
        val existingDigests = store.getDigests(table)
        val changed = rows.filter { existingDigests[it.id] != it.digest }
        for (chunk in changed.chunked(1000)) {
            store.upsert(chunk, table)
        }
        // delete rows no longer present upstream.
        val present = HashSet<String>().apply { rows.forEach { add(it.id) } }
        val toRemove = existingDigests.keys.filter { it !in present }
        store.delete(toRemove, table)
        return changed.size to toRemove.size
    }
}
