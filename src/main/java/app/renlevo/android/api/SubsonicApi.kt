/*
 * Talks to a Subsonic-compatible server over its REST API and turns the replies into the app's
 * model types. Most public calls go through fetchRawResponse. On the IO dispatcher it has
 * requestStream build an authenticated URL with SubsonicUrlBuilder, send it through OkHttp, check
 * the envelope status and retry once on an auth or version error, then strip the
 * "subsonic-response" wrapper. The caller decodes that inner JSON on the Default dispatcher and
 * maps the DTOs with DtoMapper. Capability answers from getOpenSubsonicExtensions are cached in
 * volatile fields. The OpenSubsonic flag that ping stores in settings drives needsSync, which
 * changes how extension probes, song paging and search queries behave, and one mutex per instance
 * serializes the searches that meet the limiter rule.
 */
package app.renlevo.android.api

import app.renlevo.android.api.dto.AlbumInfo2Payload
import app.renlevo.android.api.dto.AlbumList2Payload
import app.renlevo.android.api.dto.AlbumPayload
import app.renlevo.android.api.dto.ArtistDetailPayload
import app.renlevo.android.api.dto.ArtistInfo2Payload
import app.renlevo.android.api.dto.ArtistStatus
import app.renlevo.android.api.dto.ArtistsPayload
import app.renlevo.android.api.dto.GenresPayload
import app.renlevo.android.api.dto.IndexesPayload
import app.renlevo.android.api.dto.DirectoryPayload
import app.renlevo.android.api.dto.InternetRadioPayload
import app.renlevo.android.api.dto.JukeboxPayload
import app.renlevo.android.api.dto.LyricsPayload
import app.renlevo.android.api.dto.MusicFoldersPayload
import app.renlevo.android.api.dto.NowPlayingPayload
import app.renlevo.android.api.dto.OpenSubsonicExtensionsPayload
import app.renlevo.android.api.dto.PlayQueuePayload
import app.renlevo.android.api.dto.PlaylistPayload
import app.renlevo.android.api.dto.PlaylistsPayload
import app.renlevo.android.api.dto.RandomSongsPayload
import app.renlevo.android.api.dto.ScanStatusPayload
import app.renlevo.android.api.dto.SearchResult3Payload
import app.renlevo.android.api.dto.SharesPayload
import app.renlevo.android.api.dto.SimilarSongs2Payload
import app.renlevo.android.api.dto.SongPayload
import app.renlevo.android.api.dto.SongsByGenrePayload
import app.renlevo.android.api.dto.SonicMatchPayload
import app.renlevo.android.api.dto.Starred2Payload
import app.renlevo.android.api.dto.SubsonicApiError
import app.renlevo.android.api.dto.SubsonicEnvelope
import app.renlevo.android.api.dto.SubsonicEnvelopeWrapper
import app.renlevo.android.api.dto.TokenInfoPayload
import app.renlevo.android.api.dto.TopSongsPayload
import app.renlevo.android.api.dto.UserPayload
import app.renlevo.android.api.mapping.DtoMapper
import app.renlevo.android.api.mapping.toAlbum
import app.renlevo.android.api.mapping.toArtist
import app.renlevo.android.api.mapping.toTrack
import app.renlevo.android.api.sync.ArtistIndexAnswer
import app.renlevo.android.api.sync.ArtistIndexLetter
import app.renlevo.android.api.sync.IndexesGateAnswer
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumInfo
import app.renlevo.android.model.AlbumMerger
import app.renlevo.android.model.AlbumSortType
import app.renlevo.android.model.AllSongsPaging
import app.renlevo.android.model.Artist
import app.renlevo.android.model.ArtistInfo
import app.renlevo.android.model.ChangeCounter
import app.renlevo.android.model.ClientIdProvider
import app.renlevo.android.model.HostAddressParser
import app.renlevo.android.model.DirectoryEntry
import app.renlevo.android.model.DurableCache
import app.renlevo.android.model.Genre
import app.renlevo.android.model.IdNormalizer
import app.renlevo.android.model.JukeboxCommand
import app.renlevo.android.model.JukeboxStatus
import app.renlevo.android.model.Lyrics
import app.renlevo.android.model.Bitrate
import app.renlevo.android.model.MergedNames
import app.renlevo.android.model.MusicFolder
import app.renlevo.android.model.NowPlayingEntry
import app.renlevo.android.model.OpenSubsonicExtension
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.ProgressTracker
import app.renlevo.android.model.QueryNormalizer
import app.renlevo.android.model.RadioStation
import app.renlevo.android.model.SavedQueue
import app.renlevo.android.model.ScanStatus
import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.ServerInfo
import app.renlevo.android.model.Share
import app.renlevo.android.model.StarredTimeoutException
import app.renlevo.android.model.StreamParams
import app.renlevo.android.model.PlaylistMirrorPlanner
import app.renlevo.android.model.TimerInputValidator
import app.renlevo.android.model.TimestampParser
import app.renlevo.android.model.Track
import app.renlevo.android.model.User
import java.util.concurrent.CancellationException
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.coroutines.coroutineContext
import kotlin.jvm.Volatile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Decodes Subsonic JSON response bodies. Each body is unwrapped from its
 * "subsonic-response" envelope and decoded into the matching payload type;
 * malformed input is reported as [ApiError.MalformedResponse].
 */
class SubsonicApi(
    private val serverConfig: ServerConfig,
    private val httpClient: OkHttpClient,
    serverUrl: String? = null,
    val clientName: String = "RenleVo",
    private val settings: ServerSettings = ServerSettings.default,
    private val searchCache: DurableCache? = null,
) {
    /**
     * Builds the URL for each call, credentials included. requestStream changes its state through
     * saveUsername and setApiVersion, so URLs built after an error-41 retry or a version fallback
     * differ from earlier ones, and the stream, download and cover-art getters read that same
     * state.
     */
    private val credentials = SubsonicUrlBuilder(
        serverConfig,
        serverUrl,
        settings
    )
    /** The server address calls go to: the override when given, else the configured one. */
    val baseUrl: String = (serverUrl ?: serverConfig.baseUrl).trim().trimEnd('/')
    private val password: String get() = serverConfig.password
    /**
     * Caps how many track ids savePlayQueue sends; loadTracksPaged has its own pageSize parameter
     * that hides this field inside that method.
     */
    private val pageSize = 5000
    /**
     * Static checks that need no instance; none of them adds credentials to the URL it requests.
     */
    companion object {
        /**
         * Tests connection availability with URL and client.
         */
        suspend fun testConnection(serverUrl: String, httpClient: OkHttpClient): Boolean =
            withContext(Dispatchers.IO) {
                try {
                    val hasSlash = serverUrl.endsWith("/")
                    val withRest = if (hasSlash) "rest" else "/rest"
                    val testUrl = "$serverUrl$withRest/ping.view?f=json"

                    val response = httpClient.newCall(
                        Request.Builder().url(testUrl).build()
                    ).execute()

                    // use closes the response. Only the HTTP status counts here, so a 2xx reply
                    // whose Subsonic envelope reports a failure still returns true.
                    response.use {
                        response.isSuccessful
                    }
                } catch (e: Exception) {
                    // Any exception, including a URL that Request.Builder rejects, is logged under
                    // the "SubsonicApi" logger and reported as false.
                    Logger.getLogger("SubsonicApi").log(Level.WARNING, "testConnection failed: ${e.message}", e)
                    false
                }
            }

        /**
         * Requests [url] with [httpClient] on the IO dispatcher; true only when the server
         * answers with an "ok" status, false on any failure.
         */
        suspend fun probe(url: String, httpClient: OkHttpClient): Boolean =
            withContext(Dispatchers.IO) {
                val request = okhttp3.Request.Builder().url(url).get().build()
                try {
                    httpClient.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) return@use false
                        val body = response.body?.string().orEmpty()
                        // The body is not parsed. It must contain a "status" key and the quoted
                        // text "ok" within the 60 characters after the key's first occurrence. For
                        // {"subsonic-response":{"status":"ok",...}} the text after the key starts
                        // with :"ok", so the result is true. A "failed" status with no quoted ok
                        // nearby gives false.
                        body.contains("\"status\"") && "\"ok\"" in body.substringAfter("\"status\"").take(60)
                    }
                } catch (_: Exception) {
                    false
                }
            }

        /** Checks on the IO dispatcher whether the server at [url] answers. */
        suspend fun isReachable(url: String, client: OkHttpClient): Boolean =
            withContext(Dispatchers.IO) {
                runCatching {
                    // runCatching turns any thrown exception into false, and a non-2xx reply is
                    // false as well.
                    client.newCall(Request.Builder().url(url).build()).execute().use { it.isSuccessful }
                }.getOrDefault(false)
            }
    }

    /**
     * Holds the server address: the override when given, else the configured base URL, untrimmed.
     * Settings keep the OpenSubsonic flag under this key; ping writes it and needsSync reads it.
     */
    val username = serverUrl ?: serverConfig.baseUrl
    val cacheKey = "${serverConfig.baseUrl.lowercase()}|${serverConfig.username}"
    /**
     * Cached answer of hasPlaybackReportExtension. It is null until one extension list has been
     * read, then holds the boolean that list gave. A failed read leaves it null, so the next call
     * asks again.
     */
    @Volatile
    private var availabilityOverride: Boolean? = null
    private var capabilityCache: Boolean? = null
    /**
     * Shared decoder for every reply. configureJson makes it tolerant of unknown keys and nulls,
     * so extra server fields never fail a decode.
     */
    val json = Json {
        configureJson(this)
    }

    /**
     * Serializes the searches that searchCached marks as lockNeeded, so at most one such search3
     * request from this instance runs at a time; other requests are not held by it.
     */
    private val mutex = Mutex()

    @Volatile
    private var cachedSupportsBinaryApi: Boolean? = null

    private val batchSize = 100

    private val songSearchPager by lazy { createPager() }

    /**
     * Pause in milliseconds before pollStatus retries a jukebox start that returned no status.
     */
    private val delayMillis = 1500L

    private val noRetryClient: OkHttpClient by lazy { createNoRetryClient() }

    @Volatile
    private var disposed = false

    suspend fun ping(): PingResult {
        // fetchRawResponse returns the body already unwrapped, so parseEnvelope reads it as a bare
        // envelope. A non-ok status has already been thrown as ServerErrorException inside
        // requestStream.
        val response = fetchRawResponse("ping")
        val envelope = parseEnvelope(response)
        // Each successful ping overwrites the stored OpenSubsonic flag. needsSync follows this
        // value, and through it so do the top-songs probe, song paging and query folding.
        settings.setOpenSubsonic(envelope.openSubsonic, username)
        return PingResult(
            serverType = envelope.type,
            serverVersion = envelope.serverVersion,
            openSubsonic = envelope.openSubsonic
        )
    }

    /**
     * True only when settings hold an explicit false; an unknown flag (null, as before any ping)
     * counts as no sync needed.
     */
    fun needsSync(): Boolean = settings.getOpenSubsonic(username) == false

    /**
     * Returns identity from the `ping` envelope and parsed capabilities from
     * `getOpenSubsonicExtensions` when that endpoint exists.
     */
    suspend fun getServerInfo(): ServerInfo {
        // The ping runs outside the try. A failing server makes the whole call throw, while a
        // failing extension request only empties the list.
        val pingResponse = fetchRawResponse("ping")
        val envelope = parseEnvelope(pingResponse)

        val extensions = try {
            val extensionsResponse = fetchRawResponse("getOpenSubsonicExtensions")
            val parsed = withContext(Dispatchers.Default) {
                json.decodeFromString(OpenSubsonicExtensionsPayload.serializer(), extensionsResponse)
            }
            parsed.openSubsonicExtensions.map {
                OpenSubsonicExtension(name = it.name, versions = it.versions)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the catch-all, so a cancelled coroutine stops
            // instead of being read as a server without extensions.
            throw e
        } catch (_: Throwable) {
            emptyList()
        }

        return ServerInfo(
            type = envelope.type,
            version = envelope.serverVersion,
            protocolVersion = envelope.version,
            openSubsonic = envelope.openSubsonic,
            extensions = extensions
        )
    }

    /**
     * Starts a library scan and returns true on success, false on failure.
     */
    suspend fun startScan(fullScan: Boolean): Boolean = requestScan(fullScan).isSuccess

    /**
     * Starts a library scan. Pass [fullScan] = true to request a full rescan from scratch.
     * The failure carries the network, HTTP or Subsonic error.
     */
    suspend fun requestScan(fullScan: Boolean): Result<Unit> = try {
        // Only a full scan sends a parameter; otherwise the request carries no scan option.
        val params = if (fullScan) mapOf("fullScan" to "true") else emptyMap()
        fetchRawResponse("startScan", params)
        // The reply is not decoded: any reply that passes the envelope check in requestStream
        // counts as success.
        Result.success(Unit)
    } catch (t: Throwable) {
        Result.failure(t)
    }

    /**
     * Returns the current scan status, or null if the endpoint is unreachable/erroring.
     */
    suspend fun getScanStatus(): ScanStatus? = try {
        val response = fetchRawResponse("getScanStatus")
        val envelope = withContext(Dispatchers.Default) {
            json.decodeFromString(ScanStatusPayload.serializer(), response)
        }
        val raw = envelope.scanStatus
        // elapsedTime is divided by one billion to give lastScanSeconds, so 2_500_000_000 becomes
        // 2.5; a missing value stays null. Any failure, decode errors included, yields null from
        // the catch below.
        ScanStatus(
            scanning = raw.scanning,
            count = raw.count,
            folderCount = raw.folderCount,
            lastScan = raw.lastScan,
            scanType = raw.scanType,
            lastScanSeconds = raw.elapsedTime?.let { it / 1_000_000_000.0 }
        )
    } catch (_: Throwable) {
        null
    }

    // ---- album lists, artists and folders ----
    suspend fun fetchMusicFolders(): List<MusicFolder> {
        val response = fetchRawResponse("getMusicFolders")
        val payload = withContext(Dispatchers.Default) {
            json.decodeFromString<MusicFoldersPayload>(response)
        }
        // Folder ids are turned into text, the form in which musicFolderParams and the other calls
        // take them.
        return payload.musicFolders.musicFolder.map { MusicFolder(it.id.toString(), it.name) }
    }

    suspend fun fetchArtists(musicFolderId: String?): List<Artist> {
        val extraParams = if (musicFolderId != null) mapOf("musicFolderId" to musicFolderId) else emptyMap()
        // Uses the folder-based getIndexes listing, with at most one folder id sent. The letter
        // groups are flattened into one list in server order.
        val response = fetchRawResponse("getIndexes", extraParams)
        val payload = withContext(Dispatchers.Default) {
            json.decodeFromString<IndexesPayload>(response)
        }
        return payload.indexes.index.flatMap { group ->
            group.artist.map { DtoMapper.toArtist(it) }
        }
    }

    suspend fun fetchIndexStatus(ifModifiedSince: Long?): IndexesGateAnswer {
        // ifModifiedSince is sent as a decimal number, and only when given. Only lastModified and
        // the count of letter groups are kept; the artists themselves are discarded.
        val extraParams = if (ifModifiedSince != null) mapOf("ifModifiedSince" to ifModifiedSince.toString()) else emptyMap()
        val response = fetchRawResponse("getIndexes", extraParams)
        val payload = withContext(Dispatchers.Default) {
            json.decodeFromString<IndexesPayload>(response)
        }
        return IndexesGateAnswer(
            lastModified = payload.indexes.lastModified,
            letterCount = payload.indexes.index.size,
        )
    }

    suspend fun fetchArtistIndex(musicFolderIds: List<String>): ArtistIndexAnswer {
        // Folder ids go out as repeated musicFolderId keys; an empty list sends none.
        val response = fetchRawResponse("getArtists", repeatedParams = musicFolderParams(musicFolderIds))
        val payload = withContext(Dispatchers.Default) {
            json.decodeFromString<ArtistsPayload>(response)
        }
        // Letter groups keep the server's names and order, each with its artists mapped.
        // ignoredArticles is passed through unchanged.
        val buckets = payload.artists.index.map { group ->
            ArtistIndexLetter(
                name = group.name,
                artists = group.artist.map { DtoMapper.toArtist(it) },
            )
        }
        return ArtistIndexAnswer(
            ignoredArticles = payload.artists.ignoredArticles,
            letters = buckets,
        )
    }

    /** The whole artist index, of every folder, with the library's songs (its `tracks`), page by page. */
    suspend fun fetchArtistIndex(): ArtistIndexAnswer {
        // Pages of 500 are read from offset tracks.size until a page comes back shorter than 500.
        // With 1,200 songs the pages hold 500, 500 and 200, and the loop stops after the third.
        // Exactly 1,000 songs needs one extra empty page to stop.
        val tracks = ArrayList<Track>()
        do {
            val page = loadTracks(tracks.size, 500, emptyList())
            tracks += page
        } while (page.size == 500)
        // The index itself is read with no folder restriction, and the collected songs are then
        // attached through copy.
        return fetchArtistIndex(emptyList()).copy(tracks = tracks)
    }

    suspend fun fetchAlbumList(
        type: AlbumSortType,
        size: Int,
        offset: Int,
        musicFolderIds: List<String> = emptyList(),
        genreName: String? = null,
    ): List<Album> {
        // A genre is added only for the by-genre sort. The year window comes only from the sort
        // type's own range, since this method takes no year arguments.
        val extra = mutableMapOf<String, String>().apply {
            put("type", type.wire)
            put("size", "$size")
            put("offset", "$offset")
            if (type == AlbumSortType.BY_GENRE && genreName != null) put("genre", genreName)
            type.getYearRange()?.let { (fromYear, toYear) ->
                put("fromYear", "$fromYear")
                put("toYear", "$toYear")
            }
        }
        // With no fallback given, an empty folder list adds no musicFolderId keys.
        val response = fetchRawResponse("getAlbumList2", extra, repeatedParams = musicFolderParams(musicFolderIds))
        val payload = withContext(Dispatchers.Default) {
            json.decodeFromString<AlbumList2Payload>(response)
        }
        return payload.albumList2.album.map { DtoMapper.toAlbum(it) }
    }

    // ---- browsing ----
    suspend fun loadDirectory(id: String): Pair<List<DirectoryEntry>, List<Track>> {
        // Reads one level of the folder tree. Each child with isDir set becomes a DirectoryEntry
        // and the rest become tracks, each list in server order.
        val body = fetchRawResponse("getMusicDirectory", mapOf("id" to id))
        val child = withContext(Dispatchers.Default) {
            json.decodeFromString<DirectoryPayload>(body)
        }.directory.child
        val dirs = child.filter { it.isDir }
            .map { DirectoryEntry(it.id, it.title, it.coverArt) }
        val tracks = child.filter { !it.isDir }
            .map { DtoMapper.toTrack(it) }
        return dirs to tracks
    }

    suspend fun getArtists(
        musicFolderId: String? = null,
        selectedFolderIds: List<String> = emptyList(),
    ): List<Artist> {
        // The selected folder list wins; musicFolderId is sent only when that list is empty (see
        // musicFolderParams).
        val body = fetchRawResponse(
            "getArtists",
            repeatedParams = musicFolderParams(selectedFolderIds, musicFolderId),
        )
        val artistsRoot = withContext(Dispatchers.Default) {
            json.decodeFromString<ArtistsPayload>(body)
        }.artists
        // An artist listed more than once keeps only its first occurrence.
        return artistsRoot.index.flatMap { idx -> idx.artist.map { DtoMapper.toArtist(it) } }
            .distinctBy { it.id }
    }

    suspend fun getArtistWithAlbums(
        id: String,
        selectedFolderIds: List<String> = emptyList(),
    ): Pair<Artist, List<Album>> {
        val body = fetchRawResponse(
            "getArtist",
            mapOf("id" to id),
            musicFolderParams(selectedFolderIds),
        )
        val artistFull = withContext(Dispatchers.Default) {
            json.decodeFromString<ArtistDetailPayload>(body)
        }.artist
        val artist = DtoMapper.toArtist(artistFull)
        // Albums are de-duplicated by id, keeping the first occurrence; the artist is mapped from
        // the same payload.
        val albums = artistFull.album.map { DtoMapper.toAlbum(it) }.distinctBy { it.id }
        return artist to albums
    }

    // A merged-album id is split into its member ids; each member album is
    // fetched in turn and the results are merged back under the merged id.
    suspend fun getAlbumWithSongs(id: String): Pair<Album, List<Track>> {
        // split returns null for an ordinary id, so only merged ids take this branch. Each member
        // is fetched by a recursive call, one after another, and any member's failure fails the
        // whole call.
        val memberIds = MergedNames.split(id)
        if (memberIds != null) {
            val members = memberIds.map { getAlbumWithSongs(it) }
            // mergeOrderedAlbums returns null only when no fetched album matches a member id;
            // error then turns that into an IllegalStateException.
            return AlbumMerger.mergeOrderedAlbums(id, members, memberIds)
                ?: error("merged album $id has no members")
        }
        val body = fetchRawResponse("getAlbum", mapOf("id" to id))
        val albumFull = withContext(Dispatchers.Default) {
            json.decodeFromString<AlbumPayload>(body)
        }.album
        return DtoMapper.toAlbum(albumFull) to albumFull.song.map { DtoMapper.toTrack(it) }
    }

    // ---- albums with disc titles, album lists, top songs ----
    @Volatile private var serverSupportsApiKey: Boolean? = null
    @Volatile private var hasTopSongsExt: Boolean? = null

    private var anonymousToggleSupported: Boolean? = null

    suspend fun loadAlbumWithDiscTitles(albumId: String): Triple<Album, List<Track>, Map<Int, String>> {
        // Merged albums have no disc titles of their own, so they go through getAlbumWithSongs and
        // return an empty map.
        if (MergedNames.isMerged(albumId)) {
            val (album, tracks) = getAlbumWithSongs(albumId)
            return Triple(album, tracks, emptyMap())
        }
        val xml = fetchRawResponse("getAlbum", mapOf("id" to albumId))
        val parsed = withContext(Dispatchers.Default) {
            json.decodeFromString<AlbumPayload>(xml)
        }
        val album = DtoMapper.toAlbum(parsed.album)
        val tracks = parsed.album.song.map { DtoMapper.toTrack(it) }
        // Disc numbers map to their titles. If the server lists a disc twice, the later title
        // wins, because associate keeps the last pair.
        val discTitles = parsed.album.discTitles.associate { it.disc to it.title }
        return Triple(album, tracks, discTitles)
    }

    // ── Dynamic Album Lists ──────────────────────────────────

    /** The album list by [count] between the years, as `AlbumPageFetcher` asks it; a genre goes with a genre sort only, as in the form below. */
    suspend fun getAlbumList(type: AlbumSortType, count: Int, offset: Int, fromYear: Int, toYear: Int, genres: List<String>, folderIds: List<String> = emptyList()): List<Album> =
        getAlbumList(type, count, offset, genre = genres.firstOrNull(), folderIds = folderIds, fromYear = fromYear, toYear = toYear)

    /**
     * With a query, the sort type, genre and year arguments are ignored. search gets artistCount
     * 0, albumCount size, songCount 0 and offset as albumOffset, so paging through search results
     * works like paging the list.
     */
    suspend fun getAlbumList(
        type: AlbumSortType,
        size: Int = 50,
        offset: Int = 0,
        genre: String? = null,
        musicFolderId: String? = null,
        folderIds: List<String> = emptyList(),
        fromYear: Int? = null,
        toYear: Int? = null,
        query: String? = null,
    ): List<Album> {
        // With a query (AlbumSearchPageLoader), the albums the server's search finds for it, paged the same way, in its order.
        if (query != null) return search(query, 0, size, 0, musicFolderId, musicFolderIds = folderIds, albumOffset = offset).albums
        // Base parameters for getAlbumList2; size and offset are sent as given, without range
        // checks.
        val params = mutableMapOf(
            "type" to type.wire,
            "size" to size.toString(),
            "offset" to offset.toString()
        )
        if (type == AlbumSortType.BY_GENRE && genre != null) {
            params["genre"] = genre
        }
        // Explicit years apply only when both are given and the sort type has a year range.
        // fromYear = 1990 with toYear = null falls back to the type's defaults, and a type without
        // a range sends no years at all.
        type.getYearRange()?.let { (defaultFrom, defaultTo) ->
            val effectiveFrom = if (fromYear != null && toYear != null) fromYear else defaultFrom
            val effectiveTo = if (fromYear != null && toYear != null) toYear else defaultTo
            params["fromYear"] = effectiveFrom.toString()
            params["toYear"] = effectiveTo.toString()
        }

        // Selected folder ids win over the single musicFolderId, which is used only when the list
        // is empty.
        val musicFolderIdExtras = musicFolderParams(folderIds, musicFolderId)
        val xml = fetchRawResponse("getAlbumList2", params, musicFolderIdExtras)

        return withContext(Dispatchers.Default) {
            json.decodeFromString<AlbumList2Payload>(xml)
        }.albumList2.album
            .map { DtoMapper.toAlbum(it) }
            .distinctBy { it.id }
    }

    /**
     * Fetches top songs for an artist via getTopSongs. The artist id is only sent
     * when it is not blank and the server supports the top-songs-by-artist extension.
     */
    suspend fun loadTopSongs(artistName: String, count: Int = 50, artistId: String? = null): List<Track> {
        val params = linkedMapOf<String, String>()
        // The extension probe runs only for a non-blank id, so a call without an id costs no extra
        // request. The artist name and count are sent either way.
        if (!artistId.isNullOrBlank() && hasTopSongsByArtistExtension()) {
            params["id"] = artistId
        }
        params["artist"] = artistName
        params["count"] = count.toString()
        val xml = fetchRawResponse("getTopSongs", params)
        return withContext(Dispatchers.Default) {
            json.decodeFromString<TopSongsPayload>(xml)
        }.topSongs.song.map { DtoMapper.toTrack(it) }
    }

    // ---- OpenSubsonic extensions and shares ----
    // ==================== Session state ====================

    @Volatile
    private var authenticated: Boolean? = null

    @Volatile
    private var sonicSimilaritySupported: Boolean? = null

    /**
     * Whether the server advertises the `playbackReport` extension in version 1.
     * The answer is cached once the extension list could be loaded.
     */
    suspend fun hasPlaybackReportExtension(): Boolean {
        // A cached answer returns at once, with no network traffic.
        availabilityOverride?.let { return it }
        val supported = runCatching {
            val raw = fetchRawResponse("getOpenSubsonicExtensions")
            val response = withContext(Dispatchers.Default) {
                json.decodeFromString<OpenSubsonicExtensionsPayload>(raw)
            }
            // Name matching ignores case, and version 1 must be among the advertised versions; a
            // server offering only other versions counts as unsupported.
            response.openSubsonicExtensions.any { extension ->
                extension.name.equals("playbackReport", ignoreCase = true) && 1 in extension.versions
            }
        }.getOrNull() ?: return false
        // Only a successful read reaches this line. A failed read returns false without caching,
        // so the next call retries.
        availabilityOverride = supported
        return supported
    }

    /**
     * Whether the server advertises the `sonicSimilarity` extension; null when the
     * extension list could not be loaded. A known answer is remembered.
     */
    suspend fun hasSonicSimilarityExtension(): Boolean? {
        // Unlike the other probes, this one never reads its cache first, so each call fetches the
        // extension list again. Only the name is checked, case-insensitively, with no version.
        val supported = runCatching {
            val raw = fetchRawResponse("getOpenSubsonicExtensions")
            val response = withContext(Dispatchers.Default) {
                json.decodeFromString<OpenSubsonicExtensionsPayload>(raw)
            }
            response.openSubsonicExtensions.any { extension ->
                extension.name.equals("sonicSimilarity", ignoreCase = true)
            }
        }.getOrNull()
        // Only a known answer overwrites the cache; a failed read keeps any earlier value and
        // returns null.
        supported?.let { sonicSimilaritySupported = it }
        return supported
    }

    /** Probe `topSongsByArtistId` once; false while [needsSync] holds. */
    suspend fun hasTopSongsByArtistExtension(): Boolean {
        // The cached answer lives in authenticated; a stored true or false returns without a
        // request.
        authenticated?.let { return it }
        // While needsSync holds, false is returned and nothing is cached, so the probe runs once
        // the flag changes.
        if (needsSync()) return false
        val supported = runCatching {
            val raw = fetchRawResponse("getOpenSubsonicExtensions")
            val response = withContext(Dispatchers.Default) {
                json.decodeFromString<OpenSubsonicExtensionsPayload>(raw)
            }
            response.openSubsonicExtensions.any { extension ->
                extension.name.equals("topSongsByArtistId", ignoreCase = true)
                    && 1 in extension.versions
            }
        }.getOrNull() ?: return false
        // Only a successfully read list is cached, as with the playback-report probe.
        authenticated = supported
        return supported
    }

    /** Creates a share for [id] via `createShare`; the description is sent only when not blank. */
    @Throws(SubsonicException.ApiErrorException::class)
    suspend fun createShare(id: String, description: String? = null, moreIds: List<String> = emptyList()): Share {
        // The first id is a plain parameter and moreIds go along as repeated id keys, so one share
        // can cover several items.
        val params = buildMap {
            put("id", id)
            if (!description.isNullOrBlank()) put("description", description)
        }
        val raw = fetchRawResponse("createShare", params, moreIds.map { "id" to it })
        val response = withContext(Dispatchers.Default) {
            json.decodeFromString<SharesPayload>(raw)
        }
        // The first share with a non-blank URL is taken. A reply with none throws
        // ApiErrorException with code -1 instead of returning a null result.
        val created = response.shares.share.firstOrNull { it.url.isNotBlank() }
            ?: throw SubsonicException.ApiErrorException(-1, "The server created no share link.")
        return Share(created.id, created.url, created.description)
    }


    // ---- playback report and play queue ----

    /**
     * Returns the cached Sonic Similarity support flag if there is one; otherwise asks the
     * server and returns false when the answer is unknown.
     */
    suspend fun checkSonicSimilarity(): Boolean = sonicSimilaritySupported ?: hasSonicSimilarityExtension() ?: false

    /** Whether the cached support flag is true. */
    fun isSonicSimilaritySupported(): Boolean = sonicSimilaritySupported == true

    suspend fun reportPlayback(mediaId: String, positionMs: Long, state: String): Boolean {
        // Without the playbackReport extension in version 1, no request is sent and false is
        // returned.
        if (!hasPlaybackReportExtension()) return false
        return runCatching {
            // Negative positions go out as 0, and ignoreScrobble is always true for this call. Any
            // failure, not only a server error, becomes false through runCatching.
            val params = mapOf(
                "mediaId" to mediaId,
                "mediaType" to "song",
                "positionMs" to maxOf(positionMs, 0).toString(),
                "state" to state,
                "ignoreScrobble" to "true"
            )
            callSubsonicApi("reportPlayback", params, baseUrl = baseUrl, postBody = true)
        }.isSuccess
    }

    suspend fun savePlayQueue(
        trackIds: List<String>,
        currentTrackId: String?,
        positionMs: Long
    ): Boolean {
        // An empty queue returns false without a request.
        if (trackIds.isEmpty()) return false
        // The queue is saved from the current track onward. For ids [a, b, c, d] with current c,
        // only c and d are sent; a current id that is null or not in the list starts from a. At
        // most pageSize (5000) ids are sent.
        val currentIndex = currentTrackId?.let { trackIds.indexOf(it) }?.takeIf { it >= 0 } ?: 0
        val trimmed = trackIds.drop(currentIndex).take(pageSize)
        return runCatching {
            val params = buildMap {
                // current is sent as given, even when it was not found in the list.
                if (currentTrackId != null) put("current", currentTrackId)
                put("position", maxOf(positionMs, 0).toString())
            }
            callSubsonicApi(
                "savePlayQueue",
                params,
                trimmed.map { "id" to it },
                baseUrl
            )
        }.isSuccess
    }

    suspend fun getPlayQueue(): SavedQueue? {
        // Any failure, network or decode, gives null.
        return runCatching {
            val response =
                callSubsonicApi("getPlayQueue")
            val parsed = withContext(Dispatchers.Default) {
                json.decodeFromString(PlayQueuePayload.serializer(), response)
            }.playQueue
            // A missing position becomes 0, and the changed timestamp is parsed by
            // TimestampParser. entryIds and entries come from the same list, so they line up by
            // index.
            SavedQueue(
                entryIds = parsed.entry.map { it.id },
                entries = parsed.entry.map { DtoMapper.toTrack(it) },
                currentId = parsed.current,
                positionMs = parsed.position ?: 0L,
                changedAtMs = parsed.changed?.let { TimestampParser.parseTimestamp(it) },
                changedBy = parsed.changedBy
            )
        }.getOrNull()
    }


    // ---- now playing and playlists ----
    suspend fun fetchNowPlaying(): List<NowPlayingEntry> {
        // What every session on the account is playing (getNowPlaying).
        // Any failure yields an empty list, never an exception.
        return try {
            val text = fetchRawResponse("getNowPlaying")
            val response = withContext(Dispatchers.Default) {
                json.decodeFromString(NowPlayingPayload.serializer(), text)
            }
            // Each entry becomes a Track built from its basic fields only; minutesAgo defaults to
            // 0 and the player id is turned into text.
            response.nowPlaying.entry.map { dto ->
                NowPlayingEntry(
                    track = Track(
                        id = dto.id,
                        title = dto.title,
                        album = dto.album,
                        artist = dto.artist,
                        albumId = dto.albumId,
                        artistId = dto.artistId,
                        coverArtId = dto.coverArt,
                        duration = dto.duration,
                    ),
                    username = dto.username,
                    minutesAgo = dto.minutesAgo ?: 0,
                    playerId = dto.playerId?.toString(),
                    playerName = dto.playerName,
                    positionMs = dto.positionMs,
                    state = dto.state,
                )
            }
        } catch (_: Throwable) {
            emptyList()
        }
    }

    suspend fun fetchPlaylists(): List<Playlist> {
        val text = fetchRawResponse("getPlaylists")
        val response = withContext(Dispatchers.Default) {
            json.decodeFromString(PlaylistsPayload.serializer(), text)
        }
        return response.playlists.playlist.map { DtoMapper.toPlaylist(it) }
    }

    suspend fun fetchPlaylistWithTracks(playlistId: String): Pair<Playlist, List<Track>> {
        val full = fetchPlaylistDetails(playlistId)
        return full.playlist to full.tracks
    }

    suspend fun fetchPlaylistDetails(playlistId: String): PlaylistRead {
        val text = fetchRawResponse("getPlaylist", mapOf("id" to playlistId))
        val response = withContext(Dispatchers.Default) {
            json.decodeFromString(PlaylistPayload.serializer(), text)
        }
        val detail = response.playlist
        // undecodableSongCount comes from the entry list and serverSongCount from the server's
        // songCount, so PlaylistRead.truncated can compare them with the decoded tracks.
        return PlaylistRead(
            playlist = DtoMapper.toPlaylist(detail),
            tracks = detail.entry.tracks.map { DtoMapper.toTrack(it) },
            undecodableSongCount = detail.entry.undecodableCount,
            serverSongCount = detail.songCount,
        )
    }

    suspend fun fetchPlaylistDetailsOrFallback(playlistId: String): PlaylistRead {
        // Only ServerErrorException triggers a second attempt; other failures, such as network
        // errors, pass straight through.
        try {
            return fetchPlaylistDetails(playlistId)
        } catch (e: ApiErrors.ServerErrorException) {
            // When IdNormalizer has no canonical form, the original error is rethrown at once.
            val canonical = IdNormalizer.canonicalize(playlistId) ?: throw e
            try {
                return fetchPlaylistDetails(canonical)
            } catch (_: ApiErrors) {
                // A failing retry reports the first error, not the retry's own, so callers see the
                // error for the id they asked for.
                throw e
            }
        }
    }

    /**
     * Translates a server read into the sync layer's record of the playlist:
     * [serverSongCount] is the server's `songCount` attribute as read, and the
     * undecodable residual is carried along with the member ids.
     */
    fun toPlaylistRecord(
        playlistId: String,
        read: PlaylistRead,
    ): PlaylistMirrorPlanner.MirroredPlaylist = PlaylistMirrorPlanner.MirroredPlaylist(
        playlistId = playlistId,
        memberTrackIds = read.tracks.map { it.id },
        serverSongCount = read.serverSongCount,
        undecodableSongCount = read.undecodableSongCount,
        readFailed = false,
    )

    // ---- genres, songs and starred cache ----
    suspend fun loadGenres(): List<Genre> {
        val raw = fetchRawResponse("getGenres")
        val payload = withContext(Dispatchers.Default) {
            json.decodeFromString(GenresPayload.serializer(), raw)
        }
        return payload.genres.genre.map { DtoMapper.toGenre(it) }
    }



    suspend fun loadTrack(id: String): Track {
        val raw = fetchRawResponse("getSong", mapOf("id" to id))
        val payload = withContext(Dispatchers.Default) {
            json.decodeFromString(SongPayload.serializer(), raw)
        }
        return DtoMapper.toTrack(payload.song)
    }

    suspend fun loadTracksByGenre(
        genre: String,
        count: Int,
        offset: Int,
        musicFolderIds: List<String>
    ): List<Track> {
        val extra = mapOf(
            "genre" to genre,
            "count" to count.toString(),
            "offset" to offset.toString(),
        )
        val folders = musicFolderParams(musicFolderIds)
        val raw = fetchRawResponse("getSongsByGenre", extra, folders)
        val payload = withContext(Dispatchers.Default) {
            json.decodeFromString(SongsByGenrePayload.serializer(), raw)
        }
        return payload.songsByGenre.song
            .map { DtoMapper.toTrack(it) }
            .distinctBy { it.id }
    }

    suspend fun loadTracksPaged(
        genre: String,
        pageSize: Int = 500,
        limit: Int = 5000,
        musicFolderIds: List<String> = emptyList()
    ): List<Track> {
        val out = mutableListOf<Track>()
        // The pager drops already seen ids and reports when paging has ended.
        val pager = app.renlevo.android.model.DedupingPager(pageSize)
        var offset = 0
        while (out.size < limit) {
            // Offsets step by pageSize whatever a page held, so with pageSize 500 the requests go
            // to 0, 500, 1000 and so on.
            val page = loadTracksByGenre(genre, pageSize, offset, musicFolderIds)
            offset += pageSize
            // DedupingPager drops ids already seen. If a page is all duplicates, out does not grow
            // and the loop asks for the next page; it ends on isReachedEnd or once out reaches
            // limit.
            out.addAll(pager.dedupeBy(page, Track::id))
            if (pager.isReachedEnd) break
        }
        // Cap at the requested limit.
        return if (out.size > limit) out.take(limit) else out
    }

    suspend fun search(ids: List<String> = emptyList()): SearchResults {
        // Without a cache, the starred items are read from the server on every call.
        val cache = searchCache ?: return getStarred(ids)
        val key = cacheKey + "#" + ids.sorted().joinToString(",")
        return try {
            // A StarredTimeoutException from the cache is rethrown as NetworkException; other
            // errors propagate unchanged.
            cache.cache(key) { getStarred(ids) }
        } catch (error: StarredTimeoutException) {
            // Cache failures surface as network errors.
            throw SubsonicException.NetworkException(error)
        }
    }

    // ---- starred, random and similar songs ----
    private suspend fun getStarred(folderIds: List<String>): SearchResults {
        // getStarred2 lists artists, albums and songs together; an empty folder list sends no
        // musicFolderId.
        val params = musicFolderParams(folderIds)
        val raw = fetchRawResponse("getStarred2", repeatedParams = params)

        val payload = withContext(Dispatchers.Default) {
            json.decodeFromString(Starred2Payload.serializer(), raw)
        }
        return SearchResults(
            artists = payload.starred2.artist.map { DtoMapper.toArtist(it) },
            albums  = payload.starred2.album.map  { DtoMapper.toAlbum(it) },
            tracks  = payload.starred2.song.map   { DtoMapper.toTrack(it) },
        )
    }

    suspend fun getRandomSongs(size: Int = 50, musicFolderId: String? = null, genre: String? = null, folderIds: List<String> = emptyList()): List<Track> {
        val extra = mutableMapOf<String, String>()
        extra["size"] = size.toString()
        // A blank genre is left out instead of being sent empty.
        if (!genre.isNullOrBlank()) extra["genre"] = genre
        // folderIds win; musicFolderId is used only when folderIds is empty.
        val params = musicFolderParams(folderIds, musicFolderId)
        val raw = fetchRawResponse("getRandomSongs", extra, params)
        val payload = withContext(Dispatchers.Default) {
            json.decodeFromString(RandomSongsPayload.serializer(), raw)
        }
        return payload.randomSongs.song.map { DtoMapper.toTrack(it) }
    }

    /**
     * Tracks similar to the given ID, via getSimilarSongs2.
     */
    suspend fun getSimilarSongs(id: String, count: Int): List<Track> {
        val extra  = mapOf("id" to id, "count" to count.toString())
        val raw = fetchRawResponse("getSimilarSongs2", extra)
        val payload = withContext(Dispatchers.Default) {
            json.decodeFromString(SimilarSongs2Payload.serializer(), raw)
        }
        return payload.similarSongs2.song.map { DtoMapper.toTrack(it) }
    }

    /**
     * Sonically similar tracks for [id], via getSonicSimilarTracks.
     */
    suspend fun getSonicSimilarTracks(id: String, count: Int): List<Track> {
        val extra = mapOf("id" to id, "count" to count.toString())
        val raw = fetchRawResponse("getSonicSimilarTracks", extra)
        val payload = withContext(Dispatchers.Default) {
            json.decodeFromString(SonicMatchPayload.serializer(), raw)
        }
        // Each match wraps its song in entry; only that song is kept.
        return payload.sonicMatch.map { DtoMapper.toTrack(it.entry) }
    }

    // ---- sonic path, artist and album info, internet radio ----
    // ── Sonic path ──────────────────────────────────────────────────────

    suspend fun getSonicPath(startSongId: String, endSongId: String, steps: Int): List<Track> {
        // steps goes out as the count parameter.
        val response = fetchRawResponse(
            "findSonicPath",
            mapOf(
                "startSongId" to startSongId,
                "endSongId" to endSongId,
                "count" to steps.toString(),
            ),
        )
        val body = withContext(Dispatchers.Default) { json.decodeFromString<SonicMatchPayload>(response) }
        return body.sonicMatch.map { DtoMapper.toTrack(it.entry) }
    }

    // ── Artist and album info ───────────────────────────────────────────

    suspend fun getArtistInfo2(artistId: String): ArtistInfo {
        // includeNotPresent is always true; entries the server marks as absent come back as
        // ArtistStatus.NotPresent below.
        val response = fetchRawResponse("getArtistInfo2", mapOf("id" to artistId, "includeNotPresent" to "true"))
        val body = withContext(Dispatchers.Default) { json.decodeFromString<ArtistInfo2Payload>(response) }
        val info = body.artistInfo2
        // ArtistStatus.from may return null, and those entries are dropped.
        val statuses = info.similarArtist.mapNotNull { dto -> ArtistStatus.from(dto) }
        val missing = statuses.filterIsInstance<ArtistStatus.NotPresent>()
        // The image is the first present of large, medium and small. Missing artists keep only
        // their names. An image map entry exists only for those with an image URL, and two missing
        // artists with the same name keep the later URL.
        return ArtistInfo(
            biography = info.biography,
            musicBrainzId = info.musicBrainzId,
            lastFmUrl = info.lastFmUrl,
            imageUrl = info.largeImageUrl ?: info.mediumImageUrl ?: info.smallImageUrl,
            similarArtists = statuses.filterIsInstance<ArtistStatus.InLibrary>().map { DtoMapper.toArtist(it.artist) },
            similarNotPresent = missing.map { it.name },
            similarNotPresentImages = missing.mapNotNull { m -> m.imageUrl?.let { m.name to it } }.toMap(),
        )
    }

    suspend fun getAlbumInfo2(albumId: String): AlbumInfo {
        val response = fetchRawResponse("getAlbumInfo2", mapOf("id" to albumId))
        val body = withContext(Dispatchers.Default) { json.decodeFromString<AlbumInfo2Payload>(response) }
        val info = body.albumInfo
        return AlbumInfo(
            notes = info.notes,
            musicBrainzId = info.musicBrainzId,
            lastFmUrl = info.lastFmUrl,
            imageUrl = info.largeImageUrl ?: info.mediumImageUrl ?: info.smallImageUrl,
        )
    }

    // ── Internet radio ──────────────────────────────────────────────────

    suspend fun getInternetRadioStations(): List<RadioStation> {
        val response = fetchRawResponse("getInternetRadioStations")
        val body = withContext(Dispatchers.Default) { json.decodeFromString<InternetRadioPayload>(response) }
        return body.internetRadioStations.internetRadioStation.map { DtoMapper.toRadioStation(it) }
    }

    suspend fun createInternetRadioStation(name: String, streamUrl: String, homepageUrl: String?) {
        fetchRawResponse("createInternetRadioStation", buildStationParams(name, streamUrl, homepageUrl))
    }

    suspend fun updateInternetRadioStation(
        id: String,
        name: String,
        streamUrl: String,
        homepageUrl: String?,
    ) {
        fetchRawResponse(
            "updateInternetRadioStation",
            buildStationParams(name, streamUrl, homepageUrl) + ("id" to id),
        )
    }

    suspend fun deleteInternetRadioStation(id: String) {
        fetchRawResponse("deleteInternetRadioStation", mapOf("id" to id))
    }

    // The homepage URL is only sent when it is present and not blank.
    private fun buildStationParams(
        name: String,
        streamUrl: String,
        homepageUrl: String?,
    ): Map<String, String> = buildMap {
        put("name", name)
        put("streamUrl", streamUrl)
        homepageUrl?.takeIf { it.isNotBlank() }?.let { put("homepageUrl", it) }
    }

    // ---- user and playlist edits ----
    suspend fun fetchUser(requestedUsername: String = serverConfig.username): User {
        // The reply is parsed in two steps, first to a JsonObject and then to UserPayload; any
        // parse or shape failure is reported as ParseException.
        val raw = fetchRawResponse(
            method = "getUser",
            params = mapOf("username" to requestedUsername),
        )
        val payload = withContext(Dispatchers.Default) {
            // fetchRawResponse has already taken the body out of its "subsonic-response" object.
            val responseObject = try {
                // A top level that is not an object makes jsonObject throw
                // IllegalArgumentException, which becomes ParseException.
                json.parseToJsonElement(raw).jsonObject
                    ?: throw SubsonicException.ParseException()
            } catch (e: SerializationException) {
                throw SubsonicException.ParseException(e)
            } catch (e: IllegalArgumentException) {
                throw SubsonicException.ParseException(e)
            }
            try {
                json.decodeFromJsonElement<UserPayload>(responseObject)
            } catch (e: SerializationException) {
                throw SubsonicException.ParseException(e)
            } catch (e: IllegalArgumentException) {
                throw SubsonicException.ParseException(e)
            }
        }
        val user = payload.user
        // A blank username in the reply falls back to the one that was requested.
        val resolvedUsername = user.username.ifBlank { requestedUsername }
        return User(resolvedUsername, user.adminRole)
    }

    suspend fun addTracksToPlaylist(
        playlistId: String,
        trackIds: List<String>,
    ) {
        // An empty list sends nothing and emits no refresh.
        if (trackIds.isEmpty()) return
        fetchRawResponse(
            method = "updatePlaylist",
            params = mapOf("playlistId" to playlistId),
            repeatedParams = trackIds.map { "songIdToAdd" to it },
        )

        // emitRefresh runs only after the request succeeded, because fetchRawResponse throws on
        // any error.
        MessageBus.emitRefresh(playlistId)
    }

    suspend fun createPlaylist(
        name: String,
        trackIds: List<String> = emptyList(),
    ): String? {
        // Track ids go out as repeated songId keys; an empty list creates a playlist with no
        // songs.
        val raw = fetchRawResponse(
            method = "createPlaylist",
            params = mapOf("name" to name),
            repeatedParams = trackIds.map { "songId" to it },
        )
        val payload = withContext(Dispatchers.Default) {
            // fetchRawResponse has already taken the body out of its "subsonic-response" object.
            val responseObject = try {
                json.parseToJsonElement(raw).jsonObject
                    ?: throw SubsonicException.ParseException()
            } catch (e: SerializationException) {
                throw SubsonicException.ParseException(e)
            } catch (e: IllegalArgumentException) {
                throw SubsonicException.ParseException(e)
            }
            try {
                json.decodeFromJsonElement<PlaylistPayload>(responseObject)
            } catch (e: SerializationException) {
                throw SubsonicException.ParseException(e)
            } catch (e: IllegalArgumentException) {
                throw SubsonicException.ParseException(e)
            }
        }
        val playlist = payload.playlist
        // A reply without an id still emits a refresh, with an empty string as the id, and returns
        // null.
        MessageBus.emitRefresh(playlist.id ?: "")
        return playlist.id
    }

    suspend fun deletePlaylist(playlistId: String) {
        fetchRawResponse(
            method = "deletePlaylist",
            params = mapOf("id" to playlistId),
        )
        MessageBus.emitRefresh(playlistId)
    }

    suspend fun replacePlaylistTracks(
        playlistId: String,
        trackIds: List<String>,
    ) {
        // createPlaylist is called with playlistId instead of name, so it targets the existing
        // playlist, and the songId list is sent as its contents.
        fetchRawResponse(
            method = "createPlaylist",
            params = mapOf("playlistId" to playlistId),
            repeatedParams = trackIds.map { "songId" to it },
        )
        MessageBus.emitRefresh(playlistId)
    }

    suspend fun updatePlaylistDetails(
        playlistId: String,
        name: String? = null,
        comment: String? = null,
        isPublic: Boolean? = null,
    ) {
        // Null fields are left out of the request; only the playlist id is always sent.
        val params = buildMap {
            put("playlistId", playlistId)
            name?.let { put("name", it) }
            comment?.let { put("comment", it) }
            isPublic?.let { put("public", it.toString()) }
        }
        fetchRawResponse(
            method = "updatePlaylist",
            params = params,
        )
        MessageBus.emitRefresh(playlistId)
    }

    // ---- playlist edits and search ----
    suspend fun removeSongsFromPlaylist(playlistId: String, songIndexes: List<Int>) {
        if (songIndexes.isEmpty()) return
        val params = mapOf("playlistId" to playlistId)
        // Indexes go out highest first, so [2, 7, 4] is sent as 7, 4, 2. A server that removes
        // them one at a time then never shifts an index still waiting.
        val extra = songIndexes.sortedDescending().map { "songIndexToRemove" to it.toString() }
        fetchRawResponse("updatePlaylist", params, extra)
        MessageBus.emitRefresh(playlistId)
    }

    suspend fun updatePlaylist(playlistId: String, comment: String?, isPublic: Boolean?, songIdsToAdd: List<String>, songIndexesToRemove: List<Int>) {
        val params = buildMap {
            put("playlistId", playlistId)
            if (comment != null) put("comment", comment)
            if (isPublic != null) put("public", isPublic.toString())
        }
        // Additions come before removals among the repeated keys, and removal indexes are sorted
        // highest first as in removeSongsFromPlaylist. comment and public are sent only when not
        // null.
        val extra = songIdsToAdd.map { "songIdToAdd" to it } +
                    songIndexesToRemove.sortedDescending().map { "songIndexToRemove" to it.toString() }
        fetchRawResponse("updatePlaylist", params, extra)
        MessageBus.emitRefresh(playlistId)
    }

    /** The starred songs, albums and artists of [musicFolderIds], as [search] by ids gives them. */
    suspend fun searchAll(musicFolderIds: List<String>): SearchResults = search(ids = musicFolderIds)

    suspend fun searchAll(query: String, musicFolderIds: List<String>): SearchResults {
        // Asks for ten of each kind; forceLimiter puts this search under the limiter rule whatever
        // the query looks like.
        return search(query = query, artistCount = 10, albumCount = 10, songCount = 10, musicFolderIds = musicFolderIds, forceLimiter = true)
    }

    suspend fun searchTracks(query: String, songCount: Int = 50, musicFolderIds: List<String> = emptyList()): List<Track> {
        return search(query, artistCount = 0, albumCount = 0, songCount = songCount, musicFolderIds = musicFolderIds).tracks
    }

    /** The songs matching [query] that [restrictTo] holds (the library as loaded), or all that match where it is empty. */
    @JvmName("searchTracksAmong")
    suspend fun searchTracks(query: String, songCount: Int = 50, restrictTo: List<Track>): List<Track> {
        // Ids go into a set so each result is checked in constant time. The search itself is not
        // restricted to any folder.
        val ids = restrictTo.mapTo(HashSet()) { it.id }
        return searchTracks(query, songCount).filter { ids.isEmpty() || it.id in ids }
    }

    suspend fun searchArtists(query: String, musicFolderIds: List<String>): List<Artist> {
        return search(query, artistCount = 10, albumCount = 0, songCount = 0, musicFolderIds = musicFolderIds).artists
    }

    /** The search of [query] in the library folders [music] (SearchTracksFunction's songs). */
    suspend fun loadSongs(query: String, artistCount: Int, albumCount: Int, songCount: Int, music: List<String> = emptyList()): SearchResults =
        search(query, artistCount, albumCount, songCount, musicFolderIds = music)
    /**
     * artistsOnly re-enters with album and song counts of 0 and artistsOnly left false, so the
     * recursion ends after one step. Otherwise the search counts as one unit for a ProgressTracker
     * in the coroutine context when it goes through the limiter: not skipped, and either forced or
     * passing isSingleShortValue.
     */
    suspend fun search(query: String, artistCount: Int = 10, albumCount: Int = 30, songCount: Int = 30, musicFolderId: String? = null, songOffset: Int = 0, musicFolderIds: List<String> = emptyList(), skipLimiter: Boolean = false, artistOffset: Int = 0, albumOffset: Int = 0, forceLimiter: Boolean = false, artistsOnly: Boolean = false): SearchResults {
        // Only the artists are asked for (ArtistSearch).
        if (artistsOnly) return search(query, artistCount, 0, 0, musicFolderId, songOffset, musicFolderIds, skipLimiter, artistOffset, albumOffset, forceLimiter)
        // Progress is only tracked for searches that go through the limiter
        val counter = if (!skipLimiter && (forceLimiter || TimerInputValidator.isSingleShortValue(query, artistCount, albumCount, songCount))) {
            // The tracker is looked up in the calling coroutine's context; when there is none,
            // counter stays null.
            coroutineContext[ProgressTracker.Key]
        } else null
        // addTotal runs before the request and markDone in finally, so the tracker stays balanced
        // even when the search throws.
        counter?.addTotal(1)
        try {
            return searchWithLimiter(query, artistCount, albumCount, songCount, musicFolderId, songOffset, musicFolderIds, skipLimiter, artistOffset, albumOffset, forceLimiter)
        } finally {
            counter?.markDone()
        }
    }

    private suspend fun searchWithLimiter(query: String, artistCount: Int, albumCount: Int, songCount: Int, musicFolderId: String?, songOffset: Int, musicFolderIds: List<String>, skipLimiter: Boolean, artistOffset: Int, albumOffset: Int, forceLimiter: Boolean): SearchResults {
        // A SearchCacheHolder in the coroutine context lets identical searches made within it
        // share a result; without one, each call goes straight to searchCached.
        var holder = coroutineContext[SearchCacheHolder.Key]
        if (holder == null) return searchCached(query = query, artistCount = artistCount, albumCount = albumCount, songCount = songCount, folderId = musicFolderId, songOffset = songOffset, folderIds = musicFolderIds, skipCache = skipLimiter, artistOffset = artistOffset, albumOffset = albumOffset, requireOffline = forceLimiter)

        // The cache key leaves out the limiter flags
        val songs = SearchCacheHolder.SearchKey(this, query, artistCount, albumCount, songCount, musicFolderId, songOffset, musicFolderIds, artistOffset, albumOffset)
        // computeOnce is keyed by SearchKey, which holds this instance and every query argument
        // but not skipLimiter or forceLimiter. Calls that differ only in those flags therefore map
        // to the same key.
        return holder.searchCache.computeOnce(songs) {
            searchCached(query, artistCount, albumCount, songCount, musicFolderId, songOffset, musicFolderIds, skipLimiter, albumOffset = albumOffset, artistOffset = artistOffset, requireOffline = forceLimiter)
        }
    }

    // ---- song paging and search cache ----

    /**
     * Loads one page of tracks, across every folder in [folderIds] when any are given,
     * without duplicate track ids.
     */
    suspend fun loadTracks(
        offset: Int,
        limit: Int,
        folderIds: List<String>,
    ): List<Track> {
        // AllSongsPaging.firstPage turns offset and limit into the songCount and songOffset used
        // for search3.
        val page = AllSongsPaging.firstPage(offset, limit)
        // While needsSync holds, only the first folder is read, or all folders when none are
        // given.
        return if (needsSync()) {
            // When sync is needed, the page is read from the first selected folder only.
            fetchTracksFor(page, folderIds.firstOrNull())
        } else if (folderIds.isEmpty()) {
            fetchTracksFor(page, null)
        } else {
            // Aggregate each configured folder; a single folder's failure doesn't empty the whole load.
            folderIds.flatMap { runCatching { fetchTracksFor(page, it) }.getOrElse { e -> if (e is CancellationException) throw e else emptyList() } }.distinctBy { it.id }
        }
    }

    private suspend fun fetchTracksFor(
        page: AllSongsPaging.AllSongsPage,
        folderId: String?,
    ): List<Track> {
        return coroutineScope {
            // An empty query with artist and album counts of 0 asks search3 for songs only,
            // starting at songOffset.
            val searchDeferred = async { searchCached("", 0, 0, page.songCount, folderId, page.songOffset) }
            searchDeferred.await().tracks
        }
    }

    private suspend fun searchCached(
        query: String,
        artistCount: Int,
        albumCount: Int,
        songCount: Int,
        folderId: String?,
        songOffset: Int,
        folderIds: List<String> = emptyList(),
        skipCache: Boolean = false,
        albumOffset: Int = 0,
        artistOffset: Int = 0,
        requireOffline: Boolean = false,
    ): SearchResults {
        // The normalized query is sent to the server; the lock check uses the raw query.
        val foldedSongQuery = if (needsSync()) QueryNormalizer.variants(query).firstOrNull() ?: query else query
        // The lock rule matches the one search uses for progress: not skipCache, and either
        // requireOffline or isSingleShortValue on the raw query and counts. Because it uses the
        // raw query, folding the query for needsSync never changes the decision.
        val lockNeeded = !skipCache &&
            (requireOffline || TimerInputValidator.isSingleShortValue(query, artistCount, albumCount, songCount))
        val rawJson =
            if (lockNeeded) {
                // withLock holds the mutex across the whole network request, so a slow limited
                // search delays the next one waiting on this instance.
                mutex.withLock {
                    search(
                        serverIds = folderIds,
                        select = folderId,
                        query = foldedSongQuery,
                        artistCount = artistCount,
                        albumCount = albumCount,
                        songCount = songCount,
                        songOffset = songOffset,
                        albumOffset = albumOffset,
                        artistOffset = artistOffset,
                    )
                }
            } else {
                search(
                    serverIds = folderIds,
                    select = folderId,
                    query = foldedSongQuery,
                    artistCount = artistCount,
                    albumCount = albumCount,
                    songCount = songCount,
                    songOffset = songOffset,
                    albumOffset = albumOffset,
                    artistOffset = artistOffset,
                )
            }
        // rawJson is already the inner object from fetchRawResponse, so it is decoded directly as
        // SearchResult3Payload.
        val srResult =
            withContext(Dispatchers.Default) {
                try {
                    // Malformed JSON surfaces as SerializationException and a non-object element
                    // from jsonObject as IllegalArgumentException. Both become ApiException.
                    val subsonicResponse = json.parseToJsonElement(rawJson).jsonObject
                    subsonicResponse?.let { json.decodeFromJsonElement(SearchResult3Payload.serializer(), it) }
                        ?: throw ApiError.ApiException()
                } catch (e: kotlinx.serialization.SerializationException) {
                    throw ApiError.ApiException(e)
                } catch (e: IllegalArgumentException) {
                    throw ApiError.ApiException(e)
                }
            }
        // Artists, albums and songs are mapped with the extension mappers, keeping the server's
        // order.
        val payload = srResult.searchResult3
        val artists = payload.artist.map { it.toArtist() }
        val albums = payload.album.map { it.toAlbum() }
        val tracks = payload.song.map { it.toTrack() }
        return SearchResults(artists = artists, albums = albums, tracks = tracks)
    }

    // ---- lyrics and jukebox ----
    suspend fun getLyricsById(id: String): Lyrics? {
        // enhanced is always sent as true. The reply is read as a plain JsonObject and its lyrics
        // list is handed to LyricsResponseParser.
        val body = fetchRawResponse("getLyricsBySongId", mapOf("id" to id, "enhanced" to "true"))
        val root = withContext(Dispatchers.Default) { json.decodeFromString<JsonObject>(body) }
        // A missing or non-object lyricsList gives a null array, which is passed to the parser as
        // it is.
        val container = root["lyricsList"] as? JsonObject
        val structuredArray = container?.get("structuredLyrics")
        val list = LyricsResponseParser.parseLyrics(json, structuredArray)
        val picked = LyricsResponseParser.pickBest(list)
        val mapped = picked
        if (mapped == null) return null
        return mapped.let { dto ->
            val lyrics = DtoMapper.toLyrics(dto)
            // Lyrics that map to an empty result count as none, so callers get null instead of an
            // empty object.
            if (lyrics.isEmpty) null else lyrics
        }
    }

    suspend fun getLyricsByArtistTitle(artist: String?, title: String?): Lyrics? {
        // A null artist or title is left out; with both null, the request has no parameters.
        val params = buildMap<String, String> {
            if (artist != null) put("artist", artist)
            if (title != null) put("title", title)
        }
        val body = fetchRawResponse("getLyrics", params)
        val response = withContext(Dispatchers.Default) { json.decodeFromString<LyricsPayload>(body) }
        return DtoMapper.toLyrics(response.lyrics)
    }

    /**
     * Every failure except cancellation becomes null. Cancellation is rethrown from onFailure, so
     * the coroutine still stops.
     */
    suspend fun jukeboxControl(
        command: JukeboxCommand,
        songIds: List<String> = emptyList(),
        index: Int? = null,
        offset: Int? = null,
        gain: Float? = null,
    ): JukeboxStatus? =
        runCatching { performJukeboxControl(command, songIds, index, offset, gain) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()

    private suspend fun performJukeboxControl(
        command: JukeboxCommand,
        songIds: List<String>,
        index: Int?,
        offset: Int?,
        gain: Float?,
    ): JukeboxStatus? {
        val params = buildMap<String, String> {
            put("action", command.wire)
            if (index != null) put("index", index.toString())
            if (offset != null) put("offset", offset.toString())
            // Gain is clamped to 0..1 before it is sent: 1.4 goes out as 1.0 and -0.2 as 0.0.
            if (gain != null) put("gain", gain.coerceIn(0f, 1f).toString())
        }
        // Each song id is sent as its own repeated "id" query parameter
        val repeat = songIds.map { "id" to it }
        val raw = fetchRawResponse("jukeboxControl", params, repeat)
        val parsed = withContext(Dispatchers.Default) { json.decodeFromString<JukeboxPayload>(raw) }
        val status = parsed.jukeboxStatus
        val playlist = parsed.jukeboxPlaylist
        // A playlist reply is preferred because it also carries the queued entries. A bare status
        // fills the same fields with no entries, and a reply with neither gives null.
        return when {
            playlist != null -> JukeboxStatus(
                currentIndex = playlist.currentIndex,
                playing = playlist.playing,
                gain = playlist.gain,
                positionSeconds = playlist.position,
                entries = playlist.entry.map(DtoMapper::toTrack),
            )
            status != null -> JukeboxStatus(
                currentIndex = status.currentIndex,
                playing = status.playing,
                gain = status.gain,
                positionSeconds = status.position,
            )
            else -> null
        }
    }

    // ---- jukebox status, scrobble and star ----

    private val derivedClient: OkHttpClient by lazy { httpClient.newBuilder().build() }

    /**
     * Sends a ping under another client name. The name reaches buildUrl as requestStream's format
     * argument, and the reply is only checked for an ok status.
     */
    suspend fun ping(
        clientName: String,
    ) {
        fetchRawResponse("ping", clientName = clientName)
    }

    // Starts the jukebox; if it gives no status, waits once and tries again.
    suspend fun pollStatus(): JukeboxStatus? {
        // Starts playback. A null result, from any failure, gets one more try after delayMillis
        // (1500 ms), and that try's result is returned as it is.
        val result = jukeboxControl(JukeboxCommand.START)
        return if (result != null) {
            result
        } else {
            delay(delayMillis)
            jukeboxControl(JukeboxCommand.START)
        }
    }

    suspend fun verifyAndSync(
        tracker: UnsupportedFeatureTracker = UnsupportedFeatureTracker.instance,
    ): Boolean {
        // Nothing is sent when the tracker does not list this instance as unreported.
        if (!tracker.isUnreported(this)) return false
        return try {
            // performJukeboxControl is called directly instead of through jukeboxControl, so
            // failures reach the catch below and are recorded.
            val supported = performJukeboxControl(JukeboxCommand.STATUS, emptyList(), null, null, null) != null
            if (supported) {
                // A working jukebox clears this instance from the tracker.
                tracker.forget(this)
            }
            supported
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any failure other than cancellation is recorded as unsupported and reported as
            // false.
            tracker.recordUnsupported(e, this)
            false
        }
    }

    suspend fun scrobble(
        id: String,
        submission: Boolean = true,
        time: Long? = null,
        position: Long? = null,
    ) {
        val params = buildMap {
            put("id", id)
            put("submission", submission.toString())
            if (time != null) put("time", time.toString())
            // A position is sent only with a now-playing update (submission false), and a negative
            // one becomes 0.
            if (!submission && position != null) put("position", maxOf(position, 0L).toString())
        }
        // Submissions always carry the client name "RenleVo"; now-playing updates carry this
        // instance's clientName.
        val origin = if (submission) "RenleVo" else clientName
        // useCache = true travels through requestStream to buildRequest's second argument, so this
        // call also carries the ClientIdProvider headers.
        fetchRawResponse("scrobble", params, clientName = origin, useCache = true)
    }

    suspend fun submitPlayHistory(
        entries: List<Pair<String, Long>>,
        origin: String,
    ) {
        // An empty list sends nothing.
        if (entries.isEmpty()) return
        withContext(Dispatchers.IO) {
            val params = mapOf("submission" to "true")
            // All ids come first and all times after them, each in entries order, so the n-th id
            // and the n-th time belong to the same play: [(a, 10), (b, 20)] yields id=a, id=b,
            // time=10, time=20.
            val repeatedParams = entries
                .map { (id, _) -> "id" to id }
            val timeParams = entries
                .map { (_, timestamp) -> "time" to timestamp.toString() }
            // The URL is built and sent here directly, outside requestStream. There is therefore
            // no error-41 retry, no version fallback and no OctoFiesta check; origin goes to
            // buildUrl as the client name.
            val url = credentials.buildUrl("scrobble", params, repeatedParams + timeParams, origin)
            // A failure stored in Blocking is thrown before any network call, as executeRequest
            // does for the other calls.
            Blocking.blockedFailure?.let { throw it }
            val request = buildRequest(url)
            val body = executeCall(request, httpClient)
            val envelope: SubsonicEnvelope = parseEnvelope(body)
            // The body is the whole reply, so parseEnvelope finds the wrapper and reads the
            // envelope inside it. A non-ok status throws with the server's code, or -1 when the
            // error is missing.
            if (!envelope.isOk) {
                val error: SubsonicApiError? = envelope.error
                throw SubsonicException.ApiErrorException(
                    error?.code ?: -1,
                    error?.message ?: "scrobble failed",
                )
            }
        }
    }

    /** The plays of [ids], each at [time], in the form `RemoteAvailabilityCheck` calls: [submitPlayHistory] of the pairs. */
    suspend fun submitPlayHistory(ids: List<String>, origin: String, time: Long) = submitPlayHistory(ids.map { it to time }, origin)

    suspend fun starItems(
        ids: String,
        kind: StarKind = StarKind.SONG,
    ) {
        // ServerSettings.touch runs before the requests and again in finally, so it is called
        // twice even when a star request fails.
        ServerSettings.touch()
        try {
            // A merged id is split into its members, and each is starred in its own request. A
            // failure stops the loop, and earlier members stay starred.
            for (id in MergedNames.splitOrSelf(ids)) {
                fetchRawResponse("star", mapOf(kind.key to id))
            }
            // ChangeCounter moves only for albums and artists, and only after every request
            // succeeded.
            if (kind == StarKind.ALBUM || kind == StarKind.ARTIST) {
                ChangeCounter.increment()
            }
        } finally {
            ServerSettings.touch()
        }
    }

    /**
     * Same steps as starItems but with unstar; kind has no default here.
     */
    suspend fun unstarItems(
        ids: String,
        kind: StarKind,
    ) {
        ServerSettings.touch()
        try {
            for (id in MergedNames.splitOrSelf(ids)) {
                fetchRawResponse("unstar", mapOf(kind.key to id))
            }
            if (kind == StarKind.ALBUM || kind == StarKind.ARTIST) {
                ChangeCounter.increment()
            }
        } finally {
            ServerSettings.touch()
        }
    }

    // ---- links, rating and the request path ----
    suspend fun setRating(id: String, rating: Int): Unit {
        // Each member of a merged id gets the same rating in its own request; an ordinary id
        // yields one request.
        for (albumId in MergedNames.splitOrSelf(id)) {
            fetchRawResponse(
                method = "setRating",
                params = mapOf("id" to albumId, "rating" to rating.toString()),
            )
        }
    }

    fun getCoverArtUrl(id: String, size: Int?): String {
        // Only a URL is built, no request is sent, so the URL carries whatever credentials the
        // builder currently holds. A null size is left out.
        return credentials.buildUrl("getCoverArt", buildMap {
            put("id", id)
            if (size != null) put("size", size.toString())
        }).toString()
    }

    fun getStreamUrl(id: String, config: Bitrate, timeOffset: Int? = null): String =
        getStreamUrl(id, StreamParams(config.maxBitRate, config.format), timeOffset)

    /** A stream with the cap and format that [app.renlevo.android.model.QualityPreferences.resolveStream] gives. */
    fun getStreamUrl(id: String, config: StreamParams, timeOffset: Int? = null): String {
        return credentials.buildUrl("stream", buildMap {
            put("id", id)
            // A null cap or format leaves that key out.
            config.maxBitRateKbps?.let { put("maxBitRate", it.toString()) }
            config.format?.let { put("format", it) }
            // timeOffset is sent only when positive, so 0 and null both send nothing.
            if (timeOffset != null && timeOffset > 0) put("timeOffset", timeOffset.toString())
        }).toString()
    }

    fun getDownloadUrl(id: String, config: StreamParams): String {
        return when {
            // With neither format nor cap, the plain download URL is used, and format "raw" with
            // no cap adds format=raw. Anything else, such as "mp3" with no cap or any cap at all,
            // falls back to a stream URL with those settings.
            config.format == null && config.maxBitRateKbps == null -> {
                credentials.buildUrl("download", mapOf("id" to id)).toString()
            }
            config.format == "raw" && config.maxBitRateKbps == null -> {
                credentials.buildUrl("download", mapOf("id" to id, "format" to "raw")).toString()
            }
            else -> getStreamUrl(id, config)
        }
    }

    /**
     * Calls [method] and returns the contents of its "subsonic-response" object as JSON text, so
     * callers decode the endpoint's payload directly. [repeatedParams] go out as repeated keys.
     */
    private suspend fun fetchRawResponse(
        method: String,
        params: Map<String, String> = emptyMap(),
        repeatedParams: List<Pair<String, String>> = emptyList(),
        clientName: String = "RenleVo",
        useCache: Boolean = false,
    ): String {
        // Runs the whole pipeline on the IO dispatcher, since the network call and the envelope
        // parse happen inside. clientName reaches buildUrl as requestStream's format argument, and
        // apiVersion null lets requestStream try one version fallback.
        return withContext(Dispatchers.IO) {
            unwrapResponse(requestStream(
                method = method,
                params = params,
                repeated = repeatedParams,
                format = clientName,
                apiVersion = null,
                useCache = useCache,
            ))
        }
    }

    /** The "subsonic-response" object of a whole body, as JSON text. */
    private fun unwrapResponse(body: String): String =
        try {
            // Returns the text of the inner object, or the whole body when that key is absent.
            // SerializationException is a subclass of IllegalArgumentException, so malformed text
            // and a non-object top level both end as ApiException.
            json.parseToJsonElement(body).jsonObject["subsonic-response"]?.toString() ?: body
        } catch (e: IllegalArgumentException) {
            throw ApiErrors.ApiException(e)
        }

    /**
     * The form the playback-report and play-queue calls use: values are sent as text, [items]
     * as repeated keys; the server at [baseUrl] reads the same parameters from the query whether
     * or not [postBody] is asked.
     */
    private suspend fun callSubsonicApi(
        method: String,
        params: Map<String, Any?>? = null,
        items: List<Any?>? = null,
        baseUrl: String = this.baseUrl,
        postBody: Boolean = false,
    ): String = fetchRawResponse(
        method,
        params.orEmpty().filterValues { it != null }.mapValues { it.value.toString() },
        items.orEmpty().filterIsInstance<Pair<*, *>>().map { (k, v) -> k.toString() to v.toString() },
    )

    /**
     * Request pipeline: build URL, execute, parse envelope, handle errors
     * (token-auth retry, version fallback).
     */
    private suspend fun requestStream(
        method: String,
        params: Map<String, String>,
        repeated: List<Pair<String, String>>,
        format: String,
        apiVersion: String?,
        useCache: Boolean,
    ): String {
        // When apiVersion is null, the builder's current version is used.
        val url = credentials.buildUrl(method, params, repeated, format, apiVersion)
        val body = executeRequest(buildRequest(url, useCache))
        val envelope = parseEnvelope(body)

        if (!envelope.isOk) {
            val errorCode = envelope.error?.code ?: -1

            // Error 41 with token auth: refresh the credentials and retry once
            // if the new URL no longer uses token auth.
            if (errorCode == 41 && SubsonicAuth.hasTokenAuth(url)) {
                // Error 41 on a token-auth URL calls saveUsername, which changes the builder's
                // state, and the URL is rebuilt. The retry runs only when the new URL no longer
                // uses token auth; otherwise the error falls through to the version fallback
                // below.
                credentials.saveUsername()
                val retryUrl = credentials.buildUrl(method, params, repeated, format, apiVersion)
                if (!SubsonicAuth.hasTokenAuth(retryUrl)) {
                    val retryBody = executeRequest(buildRequest(retryUrl, useCache))
                    val retryEnv = parseEnvelope(retryBody)
                    // A successful retry returns its body directly, without the OctoFiesta check.
                    if (retryEnv.isOk) return retryBody
                    val retryCode = retryEnv.error?.code ?: -1
                    // A failed retry throws with its own code, not the original 41.
                    throw ApiErrors.ServerErrorException(retryCode, retryEnv.error?.message ?: "unknown server error")
                }
            }

            // Version fallback: when the server suggests another `&v=`,
            // retry once with that version.
            val fallback = if (apiVersion == null) {
                // Only a first attempt (apiVersion null) may fall back. The recursive call passes
                // a version, so at most one fallback happens per request.
                ApiVersionFallback.fallbackApiVersionFor(errorCode, envelope.version, url.queryParameter("v"))
            } else {
                null
            }
            if (fallback != null) {
                val retried = try {
                    requestStream(method, params, repeated, format, fallback, useCache)
                } catch (e: ApiErrors.ServerErrorException) {
                    // Cache the version unless the retry failed with error code 30.
                    if (e.code != 30) {
                        // A failed retry still stores the version unless the server answered with
                        // code 30, so later calls keep using it.
                        credentials.setApiVersion(fallback)
                    }
                    throw e
                }
                // A successful retry stores the version in the builder for every later call.
                credentials.setApiVersion(fallback)
                return retried
            }

            // When no retry applied, the server's code and message are thrown, or -1 and a default
            // text when the error is missing.
            throw ApiErrors.ServerErrorException(errorCode, envelope.error?.message ?: "unknown server error")
        }

        // Only successful first-attempt replies are checked. The full body is returned, and
        // fetchRawResponse unwraps it.
        checkOctoFiesta(method, unwrapResponse(body))
        return body
    }

    // Set once an OctoFiesta server has been detected; further checks are skipped.
    @Volatile
    private var closed = false

    private suspend fun checkOctoFiesta(endpoint: String, text: String) {
        // After one detection, every later call returns here at once.
        if (closed) return
        // Only the getOpenSubsonicExtensions reply is parsed, and any parse failure counts as
        // no match.
        val isSupported = (endpoint == "getOpenSubsonicExtensions" &&
                runCatching {
                    // Any decode failure counts as no match through getOrDefault(false), and the
                    // name must equal "octoFiesta" exactly, case included.
                    withContext(Dispatchers.Default) {
                        json.decodeFromString(OpenSubsonicExtensionsPayload.serializer(), text)
                    }.openSubsonicExtensions.any { ext -> ext.name == "octoFiesta" }
                }.getOrDefault(false))
        // closed is set before the refresh is emitted, so later calls skip the check.
        if (isSupported) {
            closed = true
            RefreshBus.emitRefresh()
        }
    }

    private fun buildRequest(url: HttpUrl, omitUserAgent: Boolean = false): Request {
        val builder = Request.Builder().url(url)
        // A cached User-Agent, when present, is set first. The custom headers from requestHeaders
        // follow and may replace it, because header replaces any earlier value of the same name.
        UserAgentBuilder.getCachedUserAgent()?.let { builder.header("User-Agent", it) }
        builder.addHeaders(url.toString())
        // When omitUserAgent is true, the ClientIdProvider headers are added last and override
        // earlier headers of the same name.
        if (omitUserAgent) {
            ClientIdProvider.getHeaders().forEach { (name, value) -> builder.header(name, value) }
        }
        return builder.build()
    }

    private suspend fun executeRequest(req: Request): String {
        // A failure stored in Blocking.blockedFailure stops every request before it reaches the
        // network.
        Blocking.blockedFailure?.let { throw it }
        return executeCall(req)
    }

    private suspend fun executeCall(req: Request, client: OkHttpClient = httpClient): String =
        suspendCancellableCoroutine { cont ->
            val call = client.newCall(req)
            // Cancelling the coroutine cancels the OkHttp call through CallCancelHandler. enqueue
            // runs the call on OkHttp's own threads, and ResponseBodyCallback holds the
            // continuation it resumes.
            cont.invokeOnCancellation(CallCancelHandler(call))
            call.enqueue(ResponseBodyCallback(cont))
        }

    /**
     * The list wins over the fallback: ([], "7") gives musicFolderId=7, (["1", "2"], "7") gives
     * musicFolderId=1 and musicFolderId=2, and ([], null) gives nothing.
     */
    private fun musicFolderParams(serverIds: List<String>, fallback: String? = null): List<Pair<String, String>> =
        serverIds.ifEmpty { listOfNotNull(fallback) }.map { "musicFolderId" to it }

    suspend fun fetchUsername(): String {
        val raw = fetchRawResponse("tokenInfo")
        val payload = withContext(Dispatchers.Default) {
            json.decodeFromString(TokenInfoPayload.serializer(), raw)
        }
        // A missing tokenInfo or a blank username throws ApiErrorException with code -1.
        return payload.tokenInfo?.username
            ?.takeIf { username -> username.isNotBlank() }
            ?: throw SubsonicException.ApiErrorException(-1, "missing tokenInfo")
    }

    /**
     * Accepts both a whole reply still wrapped in "subsonic-response" and the inner object that
     * fetchRawResponse returns. The choice rests on a plain text search for the quoted key.
     */
    private fun parseEnvelope(body: String): SubsonicEnvelope =
        if (body.contains("\"subsonic-response\"")) decode(body, SubsonicEnvelopeWrapper.serializer()).response
        else decode(body, SubsonicEnvelope.serializer())

    /**
     * Every decode failure becomes ParseException; catching IllegalArgumentException also covers
     * SerializationException, its subclass.
     */
    private fun <T> decode(body: String, serializer: DeserializationStrategy<T>): T =
        try {
            json.decodeFromString(serializer, body)
        } catch (e: SerializationException) {
            throw SubsonicException.ParseException(e)
        } catch (e: IllegalArgumentException) {
            throw SubsonicException.ParseException(e)
        }

    /**
     * A null result from sanitizeHeaders means no custom headers.
     */
    fun requestHeaders(endpoint: String): Map<String, String> =
        HostAddressParser.sanitizeHeaders(endpoint, serverConfig.baseUrl, serverConfig.customHeaders).orEmpty()

    private fun Request.Builder.addHeaders(endpoint: String): Request.Builder =
        apply {
            requestHeaders(endpoint).forEach { (name, value) -> header(name, value) }
        }

    private fun createPager(): TrackSearchClient = TrackSearchClient(this)

    private fun createNoRetryClient(): OkHttpClient =
        httpClient.newBuilder().retryOnConnectionFailure(false).build()

    private suspend fun search(
        serverIds: List<String>,
        select: String?,
        query: String,
        artistCount: Int,
        albumCount: Int,
        songCount: Int,
        songOffset: Int,
        artistOffset: Int,
        albumOffset: Int,
    ): String {
        // All three counts are always sent, even 0. Offsets are sent only when above 0, so a first
        // page sends none.
        val params = buildMap {
            put("query", query)
            put("artistCount", artistCount.toString())
            put("albumCount", albumCount.toString())
            put("songCount", songCount.toString())
            if (songOffset > 0) put("songOffset", songOffset.toString())
            if (artistOffset > 0) put("artistOffset", artistOffset.toString())
            if (albumOffset > 0) put("albumOffset", albumOffset.toString())
        }
        return fetchRawResponse(
            "search3",
            params,
            musicFolderParams(serverIds, select),
        )
    }

    /**
     * Reads one page of songs for page.query. searchCached applies the same limiter rule here as
     * for any other search.
     */
    private suspend fun loadSongs(page: AllSongsPaging.AllSongsPage, selectedFolderId: String?): List<Track> =
        searchCached(
            page.query,
            0,
            0,
            page.songCount,
            selectedFolderId,
            page.songOffset,
        ).tracks

    /**
     * Result of one playlist read. truncated is true for songCount 10 with 8 decoded tracks and no
     * undecodable ones. It is false for songCount null with no undecodable ones, whatever the
     * track count.
     */
    data class PlaylistRead(
        val playlist: Playlist,
        val tracks: List<Track>,
        val undecodableSongCount: Int,
        val serverSongCount: Int?,
    ) {
        /** Fewer songs came back than the server counts, or some did not decode. */
        val truncated: Boolean get() = undecodableSongCount > 0 || (serverSongCount != null && tracks.size < serverSongCount)
    }

    // ---- parsing of whole response bodies ----

    suspend fun parseAlbumList2(body: String): AlbumList2Payload = withContext(Dispatchers.Default) {
        // Unlike fetchRawResponse, these parse helpers take a whole reply and require the
        // "subsonic-response" key. A missing key, a non-object value, malformed text or a shape
        // mismatch all become MalformedResponse, and none of them checks the status field.
        val response: JsonObject = try {
            json.parseToJsonElement(body).jsonObject["subsonic-response"]?.jsonObject
                ?: throw ApiError.MalformedResponse()
        } catch (e: SerializationException) {
            throw ApiError.MalformedResponse(e)
        } catch (e: IllegalArgumentException) {
            throw ApiError.MalformedResponse(e)
        }
        try {
            json.decodeFromJsonElement<AlbumList2Payload>(response)
        } catch (e: SerializationException) {
            throw ApiError.MalformedResponse(e)
        } catch (e: IllegalArgumentException) {
            throw ApiError.MalformedResponse(e)
        }
    }

    suspend fun parseAlbum(body: String): AlbumPayload = withContext(Dispatchers.Default) {
        val response: JsonObject = try {
            json.parseToJsonElement(body).jsonObject["subsonic-response"]?.jsonObject
                ?: throw ApiError.MalformedResponse()
        } catch (e: SerializationException) {
            throw ApiError.MalformedResponse(e)
        } catch (e: IllegalArgumentException) {
            throw ApiError.MalformedResponse(e)
        }
        try {
            json.decodeFromJsonElement<AlbumPayload>(response)
        } catch (e: SerializationException) {
            throw ApiError.MalformedResponse(e)
        } catch (e: IllegalArgumentException) {
            throw ApiError.MalformedResponse(e)
        }
    }

    suspend fun parseArtistDetail(body: String): ArtistDetailPayload = withContext(Dispatchers.Default) {
        val response: JsonObject = try {
            json.parseToJsonElement(body).jsonObject["subsonic-response"]?.jsonObject
                ?: throw ApiError.MalformedResponse()
        } catch (e: SerializationException) {
            throw ApiError.MalformedResponse(e)
        } catch (e: IllegalArgumentException) {
            throw ApiError.MalformedResponse(e)
        }
        try {
            json.decodeFromJsonElement<ArtistDetailPayload>(response)
        } catch (e: SerializationException) {
            throw ApiError.MalformedResponse(e)
        } catch (e: IllegalArgumentException) {
            throw ApiError.MalformedResponse(e)
        }
    }

    suspend fun parseArtists(body: String): ArtistsPayload = withContext(Dispatchers.Default) {
        val response: JsonObject = try {
            json.parseToJsonElement(body).jsonObject["subsonic-response"]?.jsonObject
                ?: throw ApiError.MalformedResponse()
        } catch (e: SerializationException) {
            throw ApiError.MalformedResponse(e)
        } catch (e: IllegalArgumentException) {
            throw ApiError.MalformedResponse(e)
        }
        try {
            json.decodeFromJsonElement<ArtistsPayload>(response)
        } catch (e: SerializationException) {
            throw ApiError.MalformedResponse(e)
        } catch (e: IllegalArgumentException) {
            throw ApiError.MalformedResponse(e)
        }
    }

    suspend fun parseArtistInfo2(body: String): ArtistInfo2Payload = withContext(Dispatchers.Default) {
        val response: JsonObject = try {
            json.parseToJsonElement(body).jsonObject["subsonic-response"]?.jsonObject
                ?: throw ApiError.MalformedResponse()
        } catch (e: SerializationException) {
            throw ApiError.MalformedResponse(e)
        } catch (e: IllegalArgumentException) {
            throw ApiError.MalformedResponse(e)
        }
        try {
            json.decodeFromJsonElement<ArtistInfo2Payload>(response)
        } catch (e: SerializationException) {
            throw ApiError.MalformedResponse(e)
        } catch (e: IllegalArgumentException) {
            throw ApiError.MalformedResponse(e)
        }
    }

    /**
     * Decodes to the same ArtistsPayload as parseArtists, by the same steps.
     */
    suspend fun parseArtistsResponse(body: String): ArtistsPayload = withContext(Dispatchers.Default) {
        val response: JsonObject = try {
            json.parseToJsonElement(body).jsonObject["subsonic-response"]?.jsonObject
                ?: throw ApiError.MalformedResponse()
        } catch (e: SerializationException) {
            throw ApiError.MalformedResponse(e)
        } catch (e: IllegalArgumentException) {
            throw ApiError.MalformedResponse(e)
        }
        try {
            json.decodeFromJsonElement<ArtistsPayload>(response)
        } catch (e: SerializationException) {
            throw ApiError.MalformedResponse(e)
        } catch (e: IllegalArgumentException) {
            throw ApiError.MalformedResponse(e)
        }
    }

    suspend fun parseGenres(body: String): GenresPayload = withContext(Dispatchers.Default) {
        val response: JsonObject = try {
            json.parseToJsonElement(body).jsonObject["subsonic-response"]?.jsonObject
                ?: throw ApiError.MalformedResponse()
        } catch (e: SerializationException) {
            throw ApiError.MalformedResponse(e)
        } catch (e: IllegalArgumentException) {
            throw ApiError.MalformedResponse(e)
        }
        try {
            json.decodeFromJsonElement<GenresPayload>(response)
        } catch (e: SerializationException) {
            throw ApiError.MalformedResponse(e)
        } catch (e: IllegalArgumentException) {
            throw ApiError.MalformedResponse(e)
        }
    }
}

/** Lenient decoding: fields the DTOs do not declare, and nulls for defaulted fields, never fail a body. */
private fun configureJson(builder: JsonBuilder) {
    builder.ignoreUnknownKeys = true
    // coerceInputValues turns a null or unknown enum value for a non-null field that has a default
    // into that default.
    builder.coerceInputValues = true
    // isLenient also accepts unquoted keys and string values.
    builder.isLenient = true
    // With explicitNulls off, a nullable field missing from the reply decodes as null.
    builder.explicitNulls = false
}

/**
 * A merged album: the members' albums and songs under the merged id, in [memberIds] order; null
 * when no member answered.
 */
internal fun AlbumMerger.mergeOrderedAlbums(
    mergedId: String,
    members: List<Pair<Album, List<Track>>>,
    memberIds: List<String>,
): Pair<Album, List<Track>>? {
    // Members follow memberIds order. A fetched album whose id matches no member id is dropped,
    // and a member id with no album is skipped. For memberIds [b, a] with albums a and b fetched,
    // b comes first.
    val ordered = memberIds.mapNotNull { id -> members.firstOrNull { it.first.id == id } }
    val first = ordered.firstOrNull()?.first ?: return null
    val tracks = mergeTracksByAlbum(ordered.map { it.first }, emptyList(), ordered.map { it.second }).tracks
    // The first ordered album supplies the metadata under the merged id. songCount is the merged
    // track count and duration sums the tracks, counting a missing duration as 0: two members of
    // 10 and 12 tracks give songCount 22.
    val album = first.copy(
        id = mergedId,
        songCount = tracks.size,
        duration = tracks.sumOf { it.duration ?: 0 },
    )
    return album to tracks
}
