package app.renlevo.android.api.sync

import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumWithTracks
import app.renlevo.android.model.Artist
import app.renlevo.android.model.ArtistWithAlbums
import app.renlevo.android.model.Genre
import app.renlevo.android.model.GenreMatcher
import app.renlevo.android.model.IdNormalizer
import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.Track
import app.renlevo.android.model.offline.Fnv1aHasher
import app.renlevo.android.model.offline.HomeTile
import app.renlevo.android.model.offline.LibrarySyncSnapshot
import app.renlevo.android.model.offline.OfflineHomeShelves
import app.renlevo.android.model.offline.OfflineSearch

import java.io.File
import kotlin.math.max
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * SQLite-backed offline snapshot of the library. Artists, albums and songs are
 * stored as JSON payloads next to the position, library, cover art and digest
 * columns the queries filter and sort on. All database work runs on [dispatcher].
 */
public class LibraryIndexStore private constructor(
    private val database: Database,
    private val dispatcher: CoroutineDispatcher,
) {
    /** Creates the tables and indexes; the PRAGMAs are best effort and failures are ignored. */
    private fun initSchema() {
        runCatching { database.execute("PRAGMA journal_mode=WAL") }
        runCatching { database.execute("PRAGMA synchronous=NORMAL") }
        database.execute("CREATE TABLE IF NOT EXISTS artist (id TEXT PRIMARY KEY NOT NULL, position INTEGER NOT NULL, indexName TEXT NOT NULL, libraryKeys TEXT NOT NULL, coverArtID TEXT NOT NULL, digest INTEGER NOT NULL, payload TEXT NOT NULL)")
        database.execute("CREATE TABLE IF NOT EXISTS album (id TEXT PRIMARY KEY NOT NULL, position INTEGER NOT NULL, libraryID TEXT NOT NULL, artistKeys TEXT NOT NULL, coverArtID TEXT NOT NULL, digest INTEGER NOT NULL, payload TEXT NOT NULL)")
        database.execute("CREATE TABLE IF NOT EXISTS song (id TEXT PRIMARY KEY NOT NULL, position INTEGER NOT NULL, albumID TEXT NOT NULL, libraryID TEXT NOT NULL, disc INTEGER NOT NULL, track INTEGER NOT NULL, digest INTEGER NOT NULL, payload TEXT NOT NULL)")
        // Meta is a single row with the key `meta`. The counts are filled from COUNT(*) whenever
        // it is written.
        database.execute("CREATE TABLE IF NOT EXISTS meta (key TEXT PRIMARY KEY NOT NULL, lastModified INTEGER, completedAt INTEGER, ignoredArticles TEXT, artistCount INTEGER NOT NULL, albumCount INTEGER NOT NULL, songCount INTEGER NOT NULL)")
        database.execute("CREATE INDEX IF NOT EXISTS artist_position ON artist(position)")
        database.execute("CREATE INDEX IF NOT EXISTS album_position ON album(position)")
        database.execute("CREATE INDEX IF NOT EXISTS album_library ON album(libraryID)")
        database.execute("CREATE INDEX IF NOT EXISTS song_position ON song(position)")
        database.execute("CREATE INDEX IF NOT EXISTS song_album ON song(albumID)")
        database.execute("CREATE INDEX IF NOT EXISTS song_library ON song(libraryID)")
    }

    /**
     * All database access goes through here. With the default dispatcher from create, only one
     * block runs at a time.
     */
    private suspend fun <T> runOnDispatcher(block: () -> T): T =
        withContext(dispatcher) { block() }

    public suspend fun close() { runOnDispatcher { closeDatabase() } }

    public suspend fun getDigests(table: SyncTable): Map<String, Long> =
        runOnDispatcher { loadDigests(table) }

    internal suspend fun upsert(rows: List<StagedRow>, table: SyncTable) {
        // An empty batch returns without switching dispatcher or opening a transaction.
        if (rows.isEmpty()) return
        runOnDispatcher { upsertRows(rows, table) }
    }

    public suspend fun delete(ids: Collection<String>, table: SyncTable) {
        if (ids.isEmpty()) return
        runOnDispatcher { deleteRows(ids, table) }
    }

    public suspend fun writeMeta(lastModified: Long?, completedAtMs: Long, ignoredArticles: String) {
        runOnDispatcher { writeMetaRow(lastModified, completedAtMs, ignoredArticles) }
    }

    public suspend fun getMeta(): LibrarySyncSnapshot? = runOnDispatcher { loadMeta() }

    private fun loadMeta(): LibrarySyncSnapshot? =
        database.query("SELECT lastModified, completedAt, artistCount, albumCount, songCount FROM meta WHERE key = ?", listOf("meta"), ::readMetaRecord).firstOrNull()

    private fun loadIgnoredArticles(): String? =
        database.query("SELECT ignoredArticles FROM meta WHERE key = ?", listOf("meta"), ::readString).firstOrNull()

    public suspend fun updateSongs(tracks: List<Track>) {
        if (tracks.isEmpty()) return
        runOnDispatcher { updateSongPayloads(tracks) }
    }

    public suspend fun getArtistIndex(libraryIds: Collection<String>): ArtistIndexAnswer? =
        runOnDispatcher { queryArtists(libraryIds) }

    public suspend fun getArtists(libraryIds: Collection<String>): List<Artist>? =
        getArtistIndex(libraryIds)?.letters?.flatMap { it.artists }

    public suspend fun getAlbumsPage(offset: Int, limit: Int, libraryIds: Collection<String>): List<Album>? =
        runOnDispatcher { queryAlbumsPage(libraryIds, limit, offset) }

    public suspend fun getSongsPage(offset: Int, limit: Int, libraryIds: Collection<String>): List<Track>? =
        runOnDispatcher { querySongsPage(libraryIds, limit, offset) }

    public suspend fun getAlbumWithTracks(albumId: String): AlbumWithTracks? =
        runOnDispatcher { queryAlbumWithTracks(albumId) }

    public suspend fun getArtistWithAlbums(artistId: String, libraryIds: Collection<String>): ArtistWithAlbums? =
        runOnDispatcher { queryArtistWithAlbums(artistId, libraryIds) }

    public suspend fun search(libraryIds: Collection<String>): SearchResults? =
        runOnDispatcher { querySearch(libraryIds) }

    /**
     * Returns null until a completed snapshot exists. Every id placed on a shelf goes through
     * `aliasIndex`, whose keys are the ids matched against.
     */
    public suspend fun sync(mainAlbumIds: Set<String>, mainSongIds: Set<String>, playlistSongIds: List<String>, libraryIds: Collection<String>): OfflineHomeShelves? {
        val results = search(libraryIds) ?: return null
        val aliasIndex = OfflineSearch.aliasIndex(mainAlbumIds)
        val mainIds = aliasIndex.keys.toSet()
        val libraries = libraryIds.toSet()
        val starred = runOnDispatcher { querySyncAlbums(mainIds, libraries) }
        val shelf = resolveIds(aliasIndex, OfflineSearch.recentAlbumIds(starred, mainIds))
        // Album tiles whose key has no alias entry are dropped; song tiles pass through unchanged.
        val searchTiles = OfflineSearch.buildSearchTiles(results, mainIds, mainSongIds).mapNotNull { tile ->
            when (tile) {
                is HomeTile.AlbumTile -> aliasIndex[tile.key]?.let { HomeTile.AlbumTile(it) }
                is HomeTile.SongTile -> tile
            }
        }
        // Playlist song ids are matched against every id variant of the albums loaded above.
        val playlistIds = OfflineSearch.distinctMatches(playlistSongIds, IdNormalizer.allVariants(starred.map { it.id }), mainIds)
        return OfflineHomeShelves(shelf, searchTiles, resolveIds(aliasIndex, playlistIds))
    }

    private fun filterAlbumsByGenre(genre: String, libraryIds: Collection<String>): List<Album>? {
        val albums = loadAlbumsForLibraries(libraryIds) ?: return null
        return albums.filter { album -> GenreMatcher.albumHasGenre(album, genre) }
    }

    private fun loadAlbumsForLibraries(libraryIds: Collection<String>): List<Album>? {
        // Tables are only read once meta reports a completed sync, so partially written tables are
        // never served.
        if (!hasOnDiskMeta()) return null
        val filter = libraryFilter(libraryIds, " WHERE ")
        return database.query("SELECT payload FROM album${filter.first} ORDER BY position", filter.second, ::readPayloadRow)
            .mapNotNull { SyncJson.decode(Album.serializer(), it) }
    }

    private fun hasOnDiskMeta(): Boolean {
        val meta = loadMeta()
        return meta != null && meta.isCompleted
    }

    public suspend fun getCoverArtIds(): List<String> = runOnDispatcher { listCoverArtIds() }

    /**
     * For example, `placeholders(3)` gives `?, ?, ?`.
     */
    private fun placeholders(count: Int): String = (0 until count).joinToString(", ") { "?" }

    /**
     * Escapes `%`/`_`/`\` so a substring can be embedded in a
     * `LIKE … ESCAPE '\'` pattern without acting as a wildcard. Used for the
     * library-key filter, the artist album LIKE-match and the `starredAt`
     * payload check.
     */
    private fun escapeLike(value: String): String = value
        .replace("\\", "\\\\")
        .replace("%", "\\%")
        .replace("_", "\\_")

    /** Restricts rows to the requested libraries, keeping rows whose
     *  `libraryID` is empty. Returns an empty clause when [libraryIds] is
     *  empty. */
    private fun libraryFilter(libraryIds: Collection<String>, prefix: String): Pair<String, List<String>>
    {
        // Dropping duplicates keeps the bound parameter count equal to the placeholder count.
        val ids = libraryIds.distinct()
        if (ids.isEmpty()) return "" to emptyList()
        // Rows with an empty `libraryID` stay visible under any library selection. For ids `[a,
        // b]` the clause is `(libraryID IN (?, ?) OR libraryID = '')`. [prefix] is ` WHERE ` or `
        // AND `, depending on whether the query already has a WHERE.
        val clause = "(libraryID IN (${placeholders(ids.size)}) OR libraryID = '')"
        return "$prefix$clause" to ids
    }

    /** Restricts artist rows to those whose `|`-delimited `libraryKeys`
     *  contain one of [libraryIds], or that have no keys. Returns an empty
     *  clause when [libraryIds] is empty; the `|` sentinels keep `B` from
     *  matching `AB`. */
    private fun keyFilter(libraryIds: Collection<String>): Pair<String, List<String>>
    {
        val ids = libraryIds.distinct()
        if (ids.isEmpty()) return "" to emptyList()
        // Each id becomes `%|id|%`. For id `3`, this matches `|1|3|` but not `|13|`. Rows with
        // empty `libraryKeys` always pass.
        val onClause = "libraryKeys = '' OR " + ids.joinToString(" OR ") { "libraryKeys LIKE ? ESCAPE '\\'" }
        return " WHERE ($onClause)" to ids.map { "%${escapeLike("|$it|")}%" }
    }

    private data class Existing(val id: String, val position: Int, val library: String, val album: String, val digest: Long)

    /**
     * Column order must match the SELECT in loadMeta. Null counts read as 0.
     */
    private fun readMetaRecord(row: Row): LibrarySyncSnapshot =
        LibrarySyncSnapshot(
            row.lookupId(0),
            row.lookupId(1),
            (row.lookupId(2) ?: 0L).toInt(),
            (row.lookupId(3) ?: 0L).toInt(),
            (row.lookupId(4) ?: 0L).toInt(),
        )

    private fun readString(row: Row): String? = row.lookupName(0)

    private fun readPayloadRow(row: Row): String = row.lookupName(0) ?: ""

    private fun readPair(row: Row): Pair<String, String> =
        (row.lookupName(0) ?: "") to (row.lookupName(1) ?: "")

    private fun readTripleRow(row: Row): Triple<Long, String, String> =
        Triple(row.lookupId(0) ?: 0L, row.lookupName(1) ?: "", row.lookupName(2) ?: "")

    /**
     * Column order must match the SELECT in updateSongPayloads. `id` is NOT NULL in the schema, so
     * `!!` holds.
     */
    private fun readExisting(row: Row): Existing =
        Existing(
            row.lookupName(0)!!,
            (row.lookupId(1) ?: 0L).toInt(),
            row.lookupName(2) ?: "",
            row.lookupName(3) ?: "",
            row.lookupId(4) ?: 0L,
        )

    private fun closeDatabase() = database.close()

    private fun loadDigests(table: SyncTable): MutableMap<String, Long> =
        HashMap<String, Long>().also { map ->
            database.query("SELECT id, digest FROM ${table.tableName}") { row ->
                map[row.lookupName(0)!!] = row.lookupId(1) ?: 0L
            }
        }

    private fun upsertRows(rows: List<StagedRow>, table: SyncTable) =
        database.transaction { insertRows(rows, table) }

    private fun insertRows(rows: List<StagedRow>, table: SyncTable) {
        for (row in rows) {
            when (table) {
                // Column mapping differs per table. `link` goes to `indexName` for artists,
                // `artistKeys` for albums and `albumID` for songs. INSERT OR REPLACE swaps the
                // whole row that has the same id.
                SyncTable.ARTIST -> database.execute(
                    "INSERT OR REPLACE INTO artist (id, position, indexName, libraryKeys, coverArtID, digest, payload) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    listOf(row.id, row.position, row.link, row.library, row.coverArtId, row.digest, row.payload),
                )
                SyncTable.ALBUM -> database.execute(
                    "INSERT OR REPLACE INTO album (id, position, libraryID, artistKeys, coverArtID, digest, payload) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    listOf(row.id, row.position, row.library, row.link, row.coverArtId, row.digest, row.payload),
                )
                SyncTable.SONG -> database.execute(
                    "INSERT OR REPLACE INTO song (id, position, albumID, libraryID, disc, track, digest, payload) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    listOf(row.id, row.position, row.link, row.library, row.disc, row.track, row.digest, row.payload),
                )
            }
        }
    }

    private fun deleteRows(ids: Collection<String>, table: SyncTable) =
        database.transaction { deleteChunk(ids, table) }

    private fun deleteChunk(ids: Collection<String>, table: SyncTable) {
        // Ids are split so no statement binds more than SQL_PARAM_CHUNK parameters, which stays
        // under SQLite's per-statement limit. For example, 1,200 ids run as 500, 500 and 200.
        // `chunked` never yields an empty chunk, so `IN ()` is never built.
        for (chunk in ids.chunked(SQL_PARAM_CHUNK)) {
            database.execute("DELETE FROM ${table.tableName} WHERE id IN (${placeholders(chunk.size)})", chunk)
        }
    }

    private fun countRows(table: String): Long =
        database.query("SELECT COUNT(*) FROM $table") { row -> row.lookupId(0) ?: 0L }.first()

    private fun writeMetaRow(lastModified: Long?, completedAtMs: Long, ignoredArticles: String) =
        database.transaction { insertMetaRow(lastModified, completedAtMs, ignoredArticles) }

    /**
     * Counts are taken in the same transaction as the meta write, so they match the tables at that
     * moment.
     */
    private fun insertMetaRow(lastModified: Long?, completedAtMs: Long, ignoredArticles: String) {
        database.execute(
            "INSERT OR REPLACE INTO meta (key, lastModified, completedAt, ignoredArticles, artistCount, albumCount, songCount) VALUES (?, ?, ?, ?, ?, ?, ?)",
            listOf("meta", lastModified, completedAtMs, ignoredArticles, countRows("artist"), countRows("album"), countRows("song")),
        )
    }

    private fun updateSongPayloads(tracks: List<Track>) {
        // For duplicate ids, the last track in [tracks] wins.
        val trackById = tracks.associateBy { it.id }
        // Existing rows are read back in chunks of SQL_PARAM_CHUNK ids, same as deleteChunk.
        val existing = tracks.map { it.id }.distinct().chunked(SQL_PARAM_CHUNK)
            .flatMap { chunk ->
                database.query(
                    "SELECT id, position, libraryID, albumID, digest FROM song WHERE id IN (${placeholders(chunk.size)})",
                    chunk,
                    ::readExisting,
                )
            }
        // Ids with no row in `song` are skipped, so this path never inserts songs.
        if (existing.isEmpty()) return
        // One transaction; payload and digest are rewritten only where the digest changed.
        database.transaction {
            for (row in existing) {
                val track = trackById[row.id] ?: continue
                val payload = SyncJson.encode(Track.serializer(), track)
                // The digest is recomputed over the new payload plus the stored position, library
                // and album. A track whose encoded JSON is unchanged keeps its digest, so its row
                // is not rewritten.
                val digest = Fnv1aHasher.hashFields(
                    payload, row.position, row.library, row.album,
                )
                if (digest != row.digest) {
                    database.execute(
                        "UPDATE song SET payload = ?, digest = ? WHERE id = ?",
                        listOf(payload, digest, row.id),
                    )
                }
            }
        }
    }

    private fun queryArtists(libraryIds: Collection<String>): ArtistIndexAnswer? {
        val meta = loadMeta()
        if (meta == null || !meta.isCompleted) return null
        val filter = keyFilter(libraryIds)
        val letters = mutableListOf<ArtistIndexLetter>()
        var currentLetter: String? = null
        var currentArtists = mutableListOf<Artist>()
        database.query("SELECT indexName, payload FROM artist${filter.first} ORDER BY position", filter.second, ::readPair)
            .forEach { (group, payload) ->
                val artist = SyncJson.decode(Artist.serializer(), payload) ?: return@forEach
                // Groups are formed whenever `indexName` changes between position-ordered rows. An
                // `indexName` that appears in two separate runs yields two letters with the same
                // name.
                if (currentLetter != group) {
                    currentLetter?.let { letters.add(ArtistIndexLetter(it, currentArtists)) }
                    currentLetter = group
                    currentArtists = mutableListOf()
                }
                currentArtists.add(artist)
            }
        // Flushes the last group; with no rows, `letters` stays empty.
        currentLetter?.let { letters.add(ArtistIndexLetter(it, currentArtists)) }
        return ArtistIndexAnswer(loadIgnoredArticles(), letters)
    }

    private fun queryAlbumsPage(libraryIds: Collection<String>, limit: Int, offset: Int): List<Album>? {
        val meta = loadMeta()
        if (meta == null || !meta.isCompleted) return null
        val filter = libraryFilter(libraryIds, " WHERE ")
        return database.query(
            "SELECT payload FROM album${filter.first} ORDER BY position LIMIT ${max(limit, 0)} OFFSET ${max(offset, 0)}",
            filter.second,
            ::readPayloadRow,
        ).mapNotNull { SyncJson.decode(Album.serializer(), it) }
    }

    private fun querySongsPage(libraryIds: Collection<String>, limit: Int, offset: Int): List<Track>? {
        val meta = loadMeta()
        if (meta == null || !meta.isCompleted) return null
        val filter = libraryFilter(libraryIds, " WHERE ")
        return database.query(
            "SELECT payload FROM song${filter.first} ORDER BY position LIMIT ${max(limit, 0)} OFFSET ${max(offset, 0)}",
            filter.second,
            ::readPayloadRow,
        ).mapNotNull { SyncJson.decode(Track.serializer(), it) }
    }

    private fun queryAlbumWithTracks(albumId: String): AlbumWithTracks? {
        val album = database.query("SELECT payload FROM album WHERE id = ? LIMIT 1", listOf(albumId), ::readPayloadRow)
            .firstOrNull()?.let { SyncJson.decode(Album.serializer(), it) } ?: return null
        val tracks = database.query(
            "SELECT payload FROM song WHERE albumID = ? ORDER BY disc, track, position",
            listOf(albumId),
            ::readPayloadRow,
        ).mapNotNull { SyncJson.decode(Track.serializer(), it) }
        // A `songCount` already in the payload is kept; only a null is filled with the decoded
        // track count.
        val enrichedAlbum = album.copy(songCount = album.songCount ?: tracks.size)
        return AlbumWithTracks(enrichedAlbum, tracks)
    }

    private fun queryArtistWithAlbums(artistId: String, libraryIds: Collection<String>): ArtistWithAlbums? {
        val artist = database.query("SELECT payload FROM artist WHERE id = ? LIMIT 1", listOf(artistId), ::readPayloadRow)
            .firstOrNull()?.let { SyncJson.decode(Artist.serializer(), it) } ?: return null
        val allowed = libraryIds.toSet()
        // Albums are matched by the `|artistId|` token in `artistKeys`. The library filter runs in
        // Kotlin afterwards, and an empty [libraryIds] keeps every album.
        val albums = database.query(
            "SELECT payload, libraryID FROM album WHERE artistKeys LIKE ? ESCAPE '\\' ORDER BY position",
            listOf("%${escapeLike("|$artistId|")}%"),
            ::readPair,
        ).filter { (_, libraryId) -> allowed.isEmpty() || libraryId.isEmpty() || libraryId in allowed }
            .mapNotNull { (payload, _) -> SyncJson.decode(Album.serializer(), payload) }
        // `albumCount` is replaced with the number of albums left after the library filter.
        return ArtistWithAlbums(artist.copy(albumCount = albums.size), albums)
    }

    private fun querySearch(libraryIds: Collection<String>): SearchResults? {
        val meta = loadMeta()
        if (meta == null || !meta.isCompleted) return null
        // The prefix is ` AND ` because the query already has a WHERE. The starred pattern binds
        // first, then the library ids, matching placeholder order.
        val filter = libraryFilter(libraryIds, " AND ")
        // This LIKE only prefilters on the JSON key text. The decode and the `starredAt != null`
        // check below still decide, since the key can be present with a null value.
        val starredPattern = "%${escapeLike("\"starredAt\"")}%"
        val starredAlbums = database.query(
            "SELECT payload FROM album WHERE payload LIKE ? ESCAPE '\\'${filter.first} ORDER BY position",
            listOf(starredPattern) + filter.second,
            ::readPayloadRow,
        ).mapNotNull { SyncJson.decode(Album.serializer(), it) }
            .filter { it.starredAt != null }
            .sortedWith(AlbumStarredComparator())
        val starredSongs = database.query(
            "SELECT payload FROM song WHERE payload LIKE ? ESCAPE '\\'${filter.first} ORDER BY position",
            listOf(starredPattern) + filter.second,
            ::readPayloadRow,
        ).mapNotNull { SyncJson.decode(Track.serializer(), it) }
            .filter { it.starredAt != null }
            .sortedWith(TrackStarredComparator())
        // Artists are always empty here.
        return SearchResults(artists = emptyList(), albums = starredAlbums, tracks = starredSongs)
    }

    /**
     * Each chunk comes back in its own order, so rows are merged and then sorted by position. The
     * sort happens before decoding, and rows that fail to decode are dropped afterwards.
     */
    private fun querySyncAlbums(ids: Set<String>, libraryIds: Set<String>): List<Album> =
        ids.toList()
            .chunked(SQL_PARAM_CHUNK)
            .flatMap { chunk ->
                database.query(
                    "SELECT position, libraryID, payload FROM album WHERE id IN (${placeholders(chunk.size)})",
                    chunk,
                    ::readTripleRow,
                )
            }
            .filter { (_, libraryId, _) -> libraryIds.isEmpty() || libraryId.isEmpty() || libraryId in libraryIds }
            .sortedWith(AlbumPositionComparator())
            .mapNotNull { (_, _, payload) -> SyncJson.decode(Album.serializer(), payload) }

    /**
     * Keys without an entry are dropped, and duplicates keep their first position.
     */
    private fun resolveIds(index: Map<String, String>, variants: List<String>): List<String> =
        variants.mapNotNull { index[it] }.distinct()

    public suspend fun getArtistAlbumsPage(artistId: String, offset: Int, limit: Int, libraryIds: Collection<String>): List<Album>? =
        runOnDispatcher { queryArtistAlbumsPage(artistId, libraryIds, offset, limit) }

    public suspend fun getGenreTracksPage(genre: String, offset: Int, limit: Int, libraryIds: Collection<String>): List<Track>? =
        runOnDispatcher { queryGenreTracks(genre, libraryIds, offset, limit) }

    public suspend fun getGenres(libraryIds: Collection<String>): List<Genre>? =
        runOnDispatcher { queryGenres(libraryIds) }

    private fun queryArtistAlbumsPage(artistId: String, libraryIds: Collection<String>, offset: Int, limit: Int): List<Album>? {
        if (!hasOnDiskMeta()) return null
        val filter = libraryFilter(libraryIds, " AND ")
        val matched = database.query(
            "SELECT payload FROM album WHERE artistKeys LIKE ? ESCAPE '\\'${filter.first} ORDER BY position",
            listOf("%${escapeLike("|$artistId|")}%") + filter.second,
            ::readPayloadRow,
        ).mapNotNull { SyncJson.decode(Album.serializer(), it) }
        if (offset >= matched.size || limit <= 0) return emptyList()
        return matched.drop(max(offset, 0)).take(limit)
    }

    private fun queryGenreTracks(genre: String, libraryIds: Collection<String>, offset: Int, limit: Int): List<Track>? {
        val albums = filterAlbumsByGenre(genre, libraryIds) ?: return null
        val allowed = libraryIds.toSet()
        val matched = albums.map { it.id }
            .chunked(SQL_PARAM_CHUNK)
            .flatMap { chunk ->
                database.query(
                    "SELECT position, libraryID, payload FROM song WHERE albumID IN (${placeholders(chunk.size)})",
                    chunk,
                    ::readTripleRow,
                )
            }
            .filter { (_, libraryId, _) -> allowed.isEmpty() || libraryId.isEmpty() || libraryId in allowed }
            .sortedWith(SongPositionComparator())
            .mapNotNull { (_, _, payload) -> SyncJson.decode(Track.serializer(), payload) }
            .filter { GenreMatcher.trackHasGenre(it, genre) }
        if (offset >= matched.size || limit <= 0) return emptyList()
        return matched.drop(max(offset, 0)).take(limit)
    }

    /**
     * Genres are keyed by lowercased display value, in first-seen order across albums sorted by
     * position. The first spelling seen becomes the name. Song counts sum `album.songCount`, with
     * null counting as 0.
     */
    private fun queryGenres(libraryIds: Collection<String>): List<Genre>? {
        val albums = loadAlbumsForLibraries(libraryIds) ?: return null
        val orderedKeys = ArrayList<String>()
        val names = HashMap<String, String>()
        val albumCounts = HashMap<String, Int>()
        val songCounts = HashMap<String, Int>()
        for (album in albums) {
            val seen = HashSet<String>()
            for (rawValue in album.genresList) {
                val display = GenreMatcher.normalize(rawValue) ?: continue
                val key = display.lowercase()
                // A genre is counted once per album even if it appears twice. Say normalize yields
                // `Rock` for album A (12 songs) and `rock`, `Jazz` for album B (no count). Then
                // Rock is 2 albums and 12 songs, and Jazz is 1 album and 0 songs.
                if (!seen.add(key)) continue
                if (key !in names) {
                    names[key] = display
                    orderedKeys.add(key)
                }
                albumCounts[key] = (albumCounts[key] ?: 0) + 1
                songCounts[key] = (songCounts[key] ?: 0) + (album.songCount ?: 0)
            }
        }
        return orderedKeys.map { key ->
            Genre(
                name = names[key] ?: key,
                albumCount = albumCounts[key],
                songCount = songCounts[key],
            )
        }
    }

    private fun listCoverArtIds(): List<String> {
        // The set removes duplicates while keeping order: album covers by position first, then
        // artist covers not already seen.
        val covers = LinkedHashSet<String>()
        database.query("SELECT coverArtID FROM album WHERE coverArtID <> '' ORDER BY position") { row ->
            row.lookupName(0) ?: ""
        }.forEach { covers.add(it) }
        database.query("SELECT coverArtID FROM artist WHERE coverArtID <> '' ORDER BY position") { row ->
            row.lookupName(0) ?: ""
        }.forEach { covers.add(it) }
        return covers.toList()
    }

    public companion object {
        /** Maximum number of ids bound in a single `IN (...)` query. */
        private const val SQL_PARAM_CHUNK = 500

        public suspend fun create(
            database: Database,
            dispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1),
        ): LibraryIndexStore =
            LibraryIndexStore(database, dispatcher).also {
                // The schema exists before the instance is returned to the caller.
                withContext(dispatcher) { it.initSchema() }
            }

        /** The SQLite file plus its `-wal`, `-shm` and `-journal` siblings. */
        public fun sidecarFiles(file: File): List<File> =
            listOf("", "-wal", "-shm", "-journal").map { File(file.path + it) }

        public fun deleteDatabaseFiles(file: File) {
            // `File.delete` returns false for missing files instead of throwing, so absent
            // sidecars are fine.
            sidecarFiles(file).forEach { it.delete() }
        }
    }

    /** Ascending by stored position. */
    private class AlbumPositionComparator : Comparator<Triple<Long, String, String>> {
        /**
         * `sortedWith` is stable, so rows with equal positions keep their query order.
         */
        override fun compare(o1: Triple<Long, String, String>, o2: Triple<Long, String, String>): Int = o1.first.compareTo(o2.first)
    }

    /** Descending by `starredAt`. */
    private class AlbumStarredComparator : Comparator<Album> {
        override fun compare(o1: Album, o2: Album): Int =
            compareValues(o2.starredAt, o1.starredAt)
    }

    /** Ascending by stored position. */
    private class SongPositionComparator : Comparator<Triple<Long, String, String>> {
        override fun compare(o1: Triple<Long, String, String>, o2: Triple<Long, String, String>): Int = o1.first.compareTo(o2.first)
    }

    /** Descending by `starredAt`. */
    private class TrackStarredComparator : Comparator<Track> {
        override fun compare(o1: Track, o2: Track): Int =
            compareValues(o2.starredAt, o1.starredAt)
    }
}
