package app.renlevo.desktop

import app.renlevo.desktop.resetState as resetSettingsState
import app.renlevo.android.api.LyricFlagSync
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import app.renlevo.android.api.ConcurrentMapper
import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.api.enrich.MusicBrainzAliases
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumDecades
import app.renlevo.android.model.AlbumSortType
import app.renlevo.android.model.LibraryIndexer
import app.renlevo.android.model.AllSongsPaging
import app.renlevo.android.model.Track
import app.renlevo.desktop.data.RecordedPlay
import kotlinx.coroutines.CoroutineScope
import app.renlevo.android.api.LyricsRepository
import app.renlevo.android.api.TlsConfigurator
import app.renlevo.android.api.LrcLibClient
import app.renlevo.android.api.SearchSourceFactory
import app.renlevo.android.api.enrich.LastFmLoveSync
import app.renlevo.android.model.SeedBuilder
import app.renlevo.android.api.StarKind
import app.renlevo.android.api.SubsonicException
import app.renlevo.android.api.ApiErrors
import app.renlevo.android.api.sync.LibraryRepository
import app.renlevo.android.model.Artist
import app.renlevo.android.model.FavoriteIds
import app.renlevo.android.model.DeepLinkAction
import app.renlevo.android.model.AlbumListFilter
import app.renlevo.android.model.Genre
import app.renlevo.android.model.HomePin
import app.renlevo.android.model.QuickPlayExtra
import app.renlevo.android.model.SavedQueueFile
import app.renlevo.android.model.ShufflePage
import app.renlevo.android.model.UrlNormalizer
import app.renlevo.android.model.LibraryQuery
import app.renlevo.android.model.Lyrics
import app.renlevo.android.model.RemoteReply
import app.renlevo.android.model.Bitrate
import app.renlevo.android.model.LibrarySelection
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.PlaybackSpeedSetting
import app.renlevo.android.model.RadioStation
import app.renlevo.android.model.RatingOverrides
import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.data.AppDirectories
import app.renlevo.desktop.data.DesktopDownloads
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.data.EnrichmentAccounts
import app.renlevo.desktop.data.EnrichmentAccountsStore
import app.renlevo.desktop.data.ExclusionStore
import app.renlevo.android.api.FavoriteKind
import app.renlevo.desktop.data.Health
import app.renlevo.desktop.data.HealthMonitor
import app.renlevo.desktop.data.MetadataCorrectionStore
import app.renlevo.desktop.data.PlayHistoryStore
import app.renlevo.desktop.data.PlaylistMembershipStore
import app.renlevo.desktop.data.ResumeStore
import app.renlevo.desktop.data.SavedServer
import app.renlevo.desktop.data.ServerConfigStore
import app.renlevo.desktop.data.ServerStore
import app.renlevo.desktop.data.SettingsStore
import app.renlevo.desktop.data.SmartPlaylistStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.asStateFlow
import app.renlevo.android.api.enrich.LastFmClient
import app.renlevo.android.api.enrich.ListenBrainzClient
import app.renlevo.android.model.ListenBrainzInstance
import app.renlevo.android.model.ListenerMerger
import app.renlevo.android.model.MyPlayCountSource
import app.renlevo.android.model.SourcePreference
import kotlinx.coroutines.launch
import app.renlevo.android.model.librarydoctor.CoverArtFetcher
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import app.renlevo.desktop.licensing.LicenseManager
import app.renlevo.desktop.player.DesktopPlaybackState
import app.renlevo.desktop.player.PlayerController
import app.renlevo.desktop.cast.CastManager
import app.renlevo.desktop.jukebox.PlaybackController
import app.renlevo.android.api.cast.CastDevice
import app.renlevo.desktop.system.DesktopSearchProvider
import app.renlevo.android.model.SearchIndexBuilder
import app.renlevo.desktop.system.PlaybackSleepGuard
import app.renlevo.desktop.system.RenleVoControlService
import app.renlevo.desktop.system.ScreenSaverInhibitor
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.OkHttpClient
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class AppController(val scope: CoroutineScope) {
    class SearchResultsLoader(private val r: LibraryIndexer, private val t: List<Track>) { suspend fun loadSearchResults(s: CoroutineScope) = r.searchResults(t) }
    class TracksLoader(private val s: AppController) { suspend fun loadTracks(scope: CoroutineScope) = s.loadTracks() }
    /**
     * A null api gives null rather than an empty playlist list.
     */
    class PlaylistsLoader2(private val s: SubsonicApi?) { suspend fun loadPlaylists() = s?.fetchPlaylists() }
    class ItemsLoader(private val s: AlbumDecades.AlbumPageSource) { suspend fun loadItems() = AlbumDecades.loadDecadeStats(s) }
    // Most recently played first
    class PlayedAtComparator : Comparator<RecordedPlay> { override fun compare(a: RecordedPlay, b: RecordedPlay) = compareValues(b.playedAtMs, a.playedAtMs) }
    class AlbumsPager(private val pageSize: Int, private val api: SubsonicApi, private val controller: AppController) {
        class AlbumFetcher(private val s: SubsonicApi, private val c: AppController) {
            suspend fun fetchAlbums(offset: Int, pageSize: Int): List<Album> {
                // Any failure becomes an empty page, so callers cannot tell an error from the end
                // of the list.
                return runCatching {
                    s.getAlbumList(
                        type = AlbumSortType.NEWEST,
                        size = 20,
                        offset = offset,
                        folderIds = c.musicFolderIds(),
                    )
                }.getOrDefault(emptyList())
            }
        }
        class AlbumTracksMapper(private val s: SubsonicApi) {
            /**
             * Only the second element of the album-with-songs pair, the tracks, is kept.
             */
            class AlbumTracksFetcher(private val s: SubsonicApi) { suspend fun fetchAlbumTracks(a: Album): List<Track> { return runCatching { s.getAlbumWithSongs(a.id).second }.getOrDefault(emptyList()) } }
            suspend fun fetchTracksForAlbums(albums: List<Album>): List<List<Track>> {
                // At most 4 album track requests run at once. A failed album yields an empty list,
                // so one error does not abort the batch.
                return ConcurrentMapper.mapConcurrently(albums, concurrency = 4) { album ->
                    AlbumTracksMapper.AlbumTracksFetcher(s).fetchAlbumTracks(album)
                }
            }
        }
        suspend fun loadAlbumsPage(s: CoroutineScope): List<Track> {
            return AllSongsPaging.collectTracks(pageSize, AlbumsPager.AlbumFetcher(api, controller)::fetchAlbums, AlbumTracksMapper(api)::fetchTracksForAlbums)
        }
    }
    /**
     * The empty query with album and song counts of 0 asks for artists only. The offset pages
     * through artists alone.
     */
    class ArtistSearcher(private val s: SubsonicApi, private val c: AppController) { suspend fun searchArtists(count: Int, offset: Int) = s.search("", count, 0, 0, musicFolderIds = c.musicFolderIds(), artistOffset = offset).artists }
    class CanLoadMoreSongsRef(private val a: AppController) { operator fun invoke() = a.canLoadMoreSongs() }

    // ── The stores the view model keeps ─────────────────────────────────────────
    val settingsStore = SettingsStore()
    val serverStore = ServerStore()
    val serverConfigStore = ServerConfigStore()
    val exclusionStore = ExclusionStore()
    val resumeStore = ResumeStore()
    val playHistory = PlayHistoryStore()
    val metadataCorrectionStore = MetadataCorrectionStore()
    /** The artist names corrected here (an artist page's Correct Name…), shown across the library. */
    val artistNameCorrections = app.renlevo.desktop.data.ArtistNameCorrections()
    fun nameCorrections() = artistNameCorrections
    /** Shows the artist that the server names [from] as [to], across the library. */
    suspend fun applyNamePair(from: String, to: String) = artistNameCorrections.put(mapOf(from to to))
    suspend fun applyMap(map: Map<String, String>) = artistNameCorrections.put(map)
    /** Shows the artist [artistId] under [name] across the library; its correction goes through [nameCorrections]. */
    suspend fun updateArtistName(artistId: String, name: String) {
        val original = artists.value.firstOrNull { it.id == artistId }?.name ?: return
        applyNamePair(original, name)
    }
    private val enrichmentAccountsStore = EnrichmentAccountsStore()
    private val smartPlaylists = SmartPlaylistStore()
    private val membership = PlaylistMembershipStore(serverIdProvider = { activeServerId() })
    /** The track ids of each playlist downloaded for offline listening. */
    val offlinePlaylists = PlaylistMembershipStore(AppDirectories.stateDir().resolve("offline-playlists"), serverIdProvider = { activeServerId() })
    val downloads: DesktopDownloads by lazy {
        DesktopDownloads(
            okHttp = httpClient,
            // The key starts each file name, so it is the server's short hash rather than its address.
            serverKeyProvider = { activeServerId()?.let { DesktopDownloads.getDownloadKey(it, null) } },
            // The saved download quality, for the song's own suffix and bit rate.
            downloadUrlFor = { track -> apiState.value?.getDownloadUrl(track.id, settingsStore.state.value.quality.resolveForFormat(
                track.suffix, app.renlevo.android.model.SourceSnapshot(track.bitRate, false, track.suffix).hasLossySuffix(), track.bitRate)) },
            cacheLimitBytes = { settingsStore.state.value.library.cacheSizeLimitBytes },
            audioRootProvider = { downloadFolder.root.value.resolvedPath },
            writesPaused = { downloadFolder.moving.value },
        )
    }
    /** Where downloads are kept (Settings, Downloads, Download folder), and the move of them to another folder. */
    val downloadFolder by lazy { app.renlevo.desktop.data.DownloadFolderStore(defaultRoot = app.renlevo.desktop.data.AppDirectories.dataDir().resolve("downloads")) }
    val folderMove by lazy { app.renlevo.desktop.data.FolderMoveController(downloadFolder, downloads, scope) }
    /** Library Doctor for the signed-in server, as its window page reads it; it follows each sign-in. */
    val libraryDoctor: LibraryDoctorState by lazy {
        LibraryDoctorState(scope, httpClient, MusicBrainzAliases(httpClient, CoverArtFetcher.musicBrainzUrl + "/ws/2/artist/"), { apiState.value }, stopCheck = { false })
            .also { doctor -> scope.launch { serverConfigState.collect(ServerConfigCollector(doctor)) } }
    }
    /** The custom tags of album [key] (its native record's `tags`, less the reserved ones); null when the server gives none. */
    suspend fun loadCustomTags(key: String): List<app.renlevo.android.model.NavidromeCustomTag>? =
        catalogApi()?.getTrackIdsByAlbum(key)?.let(app.renlevo.android.model.AlbumFilterKeys::toTagList)
    fun setFolder(folder: java.nio.file.Path) = libraryDoctor.store.setRoot(folder)
    /** The lyrics flags of each account (Flag Lyrics, Library Doctor's flagged lyrics). */
    val flagStore: app.renlevo.android.model.KeyValueStore2 = app.renlevo.desktop.librarydoctor.LyricsFlagBinder.createFlagStore()
    /** The album tags of the signed-in server's native API (Settings' Pinned Tags, the sidebar's pinned-tag rows). */
    val albumTags = app.renlevo.android.model.PageRepository()
    private var catalog: Pair<ServerConfig, app.renlevo.android.model.CatalogApi>? = null
    /** The signed-in server's native catalogue, which holds its albums' tags; null when signed out. */
    fun catalogApi(): app.renlevo.android.model.CatalogApi? {
        val config = serverConfigState.value ?: return null
        catalog?.takeIf { it.first == config }?.let { return it.second }
        return app.renlevo.android.api.librarydoctor.LibraryDoctorClient(config.baseUrl, config.username, config.password, httpClient, config.customHeaders)
            .also { catalog = config to it }
    }
    /** The Rockbox player mounted on this computer; one picked once is adopted again by its volume name. */
    val rockboxMonitor = app.renlevo.desktop.rockbox.RockboxDeviceMonitor(
        grantedNames = { settingsStore.state.value.rockboxGrantedVolumes.toSet() },
        onGranted = { name -> scope.launch { GrantedVolumeAdder(this@AppController, name)(this) } },
    )
    /** Sends tracks and playlists to the Rockbox player; its library sync and auto-sync go through it. */
    val rockboxSender = app.renlevo.desktop.rockbox.RockboxSender(scope)
    val rockboxSync = app.renlevo.desktop.rockbox.RockboxSyncManager(rockboxSender, scope)
    val rockboxActivity = MutableStateFlow<app.renlevo.desktop.rockbox.RockboxSyncActivity?>(null)
    /** Copies what [target] names (an album, an artist, a playlist or songs) to the picked Rockbox player, through its send queue. */
    internal fun sendToRockbox(target: BrowseTarget) {
        scope.launch { PlaybackJobBuilder(rockboxMonitor, this@AppController, target, toasts, rockboxSender).runSuspending(this) }
    }
    /** An auto-sync of a player, as the settings and the sign-in stand now. */
    fun rockboxSyncRequest(onProgress: (app.renlevo.desktop.rockbox.RockboxSyncActivity?) -> Unit = { rockboxActivity.value = it }) = settingsStore.state.value.let { s ->
        app.renlevo.desktop.rockbox.RockboxSyncManager.SyncRequest(
            apiState.value, s.rockboxAutoSync, s.rockboxAutoSyncReadBack, app.renlevo.desktop.scenes.sendSettings(s),
            serverConfigState.value?.baseUrl, serverConfigState.value?.username, null,
            AppDirectories.dataDir().resolve("rockbox-scrobbles.json").toFile(), onProgress, emptyList(),
        )
    }

    // ── Peers on this network: Listen Together, Send-To and Connect ─────────────
    /** This instance as the peers see it: the id kept in the data folder, this computer's name. */
    val peerIdentity = app.renlevo.android.api.link.Identity(
        app.renlevo.desktop.discovery.MdnsDiscovery.getOrCreateSendToId(),
        runCatching { java.net.InetAddress.getLocalHost().hostName }.getOrDefault("RenleVo"),
        "desktop",
    )
    /**
     * Announces this instance as _renlevo._tcp and sees the others, on the local network's private
     * addresses, or on the one address `renlevo.peerAddress` / RENLEVO_PEER_ADDRESS names.
     */
    val peerDiscovery by lazy {
        val address = System.getProperty("renlevo.peerAddress") ?: System.getenv("RENLEVO_PEER_ADDRESS")
        if (address.isNullOrBlank()) app.renlevo.desktop.discovery.MdnsDiscovery()
        else app.renlevo.desktop.discovery.MdnsDiscovery(hostSuffix = "-" + peerIdentity.deviceId.take(8), addresses = { listOf(java.net.InetAddress.getByName(address)) })
    }
    /** The player as peers drive it: Connect's commands, Listen Together's state, Send-To's queue. */
    private val peerPlayer by lazy {
        app.renlevo.android.api.link.PlaybackController(
            app.renlevo.desktop.playback.PlaybackController(
                player,
                searchTrack = { id -> runCatching { apiState.value?.loadTrack(id) }.getOrNull() },
                seekSpeaker = { sent, _ -> playSentQueue(sent) },
                trackIndex = { null },
                isFavorite = { false },
                canPlayItem = null,
                playStation = null,
            ),
        )
    }
    /** The signed-in account, the proof a controller of the same account shows. */
    private fun peerAccount() = serverConfigState.value?.let { app.renlevo.android.model.json.ShareLink.createLink(it.username, listOf(it.baseUrl), it.password) }
    /** The port peers reach this instance on; guests, controllers and sent queues come in here. */
    val peerListener by lazy {
        app.renlevo.android.api.link.ConnectListener(peerIdentity, app.renlevo.android.api.link.SessionHub(peerPlayer), { true }, { peerAccount() }, peerDiscovery)
    }
    val listenTogether by lazy {
        app.renlevo.android.api.link.ListenTogetherManager(peerIdentity, peerIdentity.deviceName, peerPlayer, { listOfNotNull(serverConfigState.value?.baseUrl) }, peerDiscovery, peerListener)
    }
    /** Connect: this instance as the remote of another one it picks among the peers. */
    val connectSession by lazy {
        app.renlevo.android.api.link.RemoteSession(peerIdentity.deviceId, listenTogether.peers, { peer ->
            app.renlevo.android.api.link.RemoteLinkSession(
                peer.id, peer.name, "", peerIdentity, { peerAccount() },
                // The address it announces now: a restarted instance listens on another port.
                controllerFactory = { (listenTogether.peers.value.firstOrNull { it.id == peer.id } ?: peer).let { app.renlevo.android.api.link.SocketConnection(it.host, it.port) } },
            )
        }).also { it.attach(ConnectHost(this)) }
    }
    /** Send-To: the queue, from where it plays, goes to [peer] over its Connect link (the same account). */
    val sendingTo = MutableStateFlow<String?>(null)
    fun sendTo(peer: app.renlevo.android.api.peer.SendToPeer, done: () -> Unit) {
        val s = player.state.value
        val payload = app.renlevo.android.model.json.SendToPayload.create(s.queue.map { it.id }, s.index, player.livePositionMs(), s.shuffleEnabled, s.repeatMode, true, System.currentTimeMillis()) ?: return
        sendingTo.value = peer.id
        scope.launch(Dispatchers.IO) {
            val remote = connectSession.getOrCreateRemote(peer)?.also { it.startLink() }
            val error = if (remote?.isConnected() == true) remote.sendCommand(app.renlevo.android.model.connect.PlaybackAction.Transfer(payload), 45_000L) else app.renlevo.android.model.connect.ErrorCode.FAILED
            sendingTo.value = null
            if (error != null) return@launch run { errorFlow.value = "Couldn't send to ${peer.name}." }
            player.stopPlayback()
            done()
        }
    }
    /** Listen Together as a guest of another instance's session. */
    val togetherSession by lazy { app.renlevo.android.api.link.TogetherSession(listenTogether, connectSession).also { app.renlevo.desktop.scenes.ListenTogetherProvider.session = it } }

    /** A queue sent here from another instance plays here, from where it was. */
    suspend fun playSentQueue(sent: app.renlevo.android.model.json.SendToPayload): Boolean {
        val api = apiState.value ?: return false
        val tracks = sent.trackIds.mapNotNull { id -> runCatching { api.loadTrack(id) }.getOrNull() }
        if (tracks.isEmpty()) return false
        // The track that plays there, wherever songs this server lacks left the list; it opens at the position.
        val index = tracks.indexOfFirst { it.id == sent.trackIds.getOrNull(sent.index) }.coerceAtLeast(0)
        player.restoreQueue(tracks, index, sent.positionMs, paused = false)
        return true
    }
    /** A queue another instance sends here (Send-To's receiver) plays here, from where it was. */
    suspend fun probe(sent: app.renlevo.android.model.json.SendToPayload, from: String, atMs: Long) = playSentQueue(sent)
    val settings: SettingsStore get() = settingsStore
    fun settingsStore() = settingsStore
    fun settings() = settingsStore
    fun settingsState() = settingsStore
    /** renlevo://settings links: the one under review ("Apply these settings?") and the link of these settings. */
    val settingsLinks by lazy { app.renlevo.desktop.data.SettingsViewModel(settingsStore, scope) }
    /** Settings backup to a file and restore from one. */
    val backups by lazy { app.renlevo.desktop.data.BackupController(app.renlevo.desktop.data.ChoiceRegistry(settingsStore), scope) { it() } }
    fun serverStore() = serverStore
    fun configStore() = serverConfigStore
    fun downloads() = downloads
    fun desktopDownloads() = downloads
    fun excludedTracks() = exclusionStore
    fun smartPlaylistStore() = smartPlaylists
    fun playlistMembershipStore() = membership
    fun membershipStore() = membership
    /** [PlaylistSync]'s index (the downloaded playlists' songs), its song-id cache, and the playlists that hold downloaded songs. */
    fun playlistIndex() = membership
    private val playlistSongCache = app.renlevo.desktop.data.PlaylistSongCache()
    fun playlistSongCache() = playlistSongCache
    private val playlistCacheState = MutableStateFlow<Map<String, List<String>>>(emptyMap())
    fun playlistCacheState() = playlistCacheState
    val enrichmentAccounts = MutableStateFlow(EnrichmentAccounts())
    fun enrichmentAccounts(): StateFlow<EnrichmentAccounts> = enrichmentAccounts

    // ── Start ───────────────────────────────────────────────────────────────────
    /** Status and error lines for the window and the terminal client to show. */
    val events = MutableSharedFlow<String>(extraBufferCapacity = 16)
    /** The output devices the player reports; closed when the program ends. */
    val outputs = Channel<String>(Channel.CONFLATED)
    private val active = MutableStateFlow(true)
    private var started = false

    /** Loads the settings and the saved server, and signs in with it. */
    fun start() {
        if (started) return
        started = true
        followServer()
        keepQueue()
        keepVolume()
        continueWithNextAlbum()
        offerSongPreviews()
        offerSongPaths()
        // The song menus' "neverReport" entry keeps a song from scrobbling, or lets it scrobble again.
        app.renlevo.desktop.scenes.NeverReportMenu.onToggle = ::toggleScrobbleExclusion
        app.renlevo.desktop.scenes.NeverReportMenu.isExcluded = { exclusionStore.hasExclusion(app.renlevo.android.model.ExclusionKind.SCROBBLE, app.renlevo.android.model.ExclusionScope.TRACK, it.id) }
        // Smart shuffle fetches songs like the playing one from the signed-in server; the shuffle exclusions keep theirs out.
        player.smartShuffleController.setFilter { track -> filterPlayable(listOf(track)).isNotEmpty() }
        scope.launch { apiState.collect { api -> player.smartShuffleController.setFetcher(api?.let { a -> { seed -> prepareTracks(a.getSimilarSongs(seed.id, 20)) } }) } }
        // Keep streamed songs: each song that starts playing is downloaded.
        scope.launch { PlayerStateFlow(player.state).distinctUntilChanged().collect(TrackChangeCollector(this@AppController, scope)) }
        // A saved queue that plays keeps its song and position (PlaybackReporter, started by Save Current Queue or its load).
        scope.launch { player.state.distinctUntilChanged { a, b -> a.queue == b.queue && a.index == b.index && a.isPlaying == b.isPlaying && a.positionMs / 1000 == b.positionMs / 1000 }.collect { app.renlevo.android.model.PlaybackReporter.default.onPlaybackUpdate(app.renlevo.android.model.SavedPlayQueuePlayerState.create(it.queue, it.index, it.positionMs), it.isPlaying) } }
        // Showing the play count, its source, or the Last.fm sign-in changed: the playing song's counts load again.
        scope.launch { combine(MyPlayCountSettingsFlow(settingsStore.state), enrichmentAccounts.map { it.lastFmUsername != null }) { a, b -> a to b }.distinctUntilChanged().drop(1).collect(PlayCountRefreshCollector(this@AppController)) }
        followPlays()
        // With auto refresh on, the server is pinged every 30 seconds.
        scope.launch { autoRefreshEnabled().collect(AutoRefreshCollector(this@AppController, scope)) }
        rockboxMonitor.start(scope)
        // A player picked (or adopted again) while signed in gets its auto-sync, or the question whether to.
        scope.launch { rockboxMonitor.selectedState.combine(apiState.combine(serverConfigState) { api, config -> api != null && config != null }) { d, signedIn -> d.takeIf { signedIn } }.distinctUntilChanged().collect { d -> d?.let { rockboxSync.startSync(it, rockboxSyncRequest()) } } }
        scope.launch(Dispatchers.IO) {
            runCatching { peerListener.open(peerIdentity.deviceName) }.onFailure { errorFlow.value = it.message }
            listenTogether.start(app.renlevo.android.model.json.AutoAdvanceGate.Trigger.BECAME_ACTIVE)
        }
        followAutoMix()
        followLyricsFlags()
        followListenBrainzLoves()
        followPendingStars()
        // Signed in, and at each change of the downloads, the artists' covers of the downloaded songs are kept on disk.
        scope.launch { apiState.combine(downloads.downloads()) { api, d -> (api != null) to d.size }.distinctUntilChanged().collectLatest { if (it.first) DownloadsBackfillStep(this@AppController)(this) } }
        // Signed in, the downloads are read and checked against the server (LibrarySyncer): their songs' details brought up to date, a song moved to a new id followed, and those the server no longer has marked.
        scope.launch { apiState.collectLatest { api -> if (api != null) runCatching { downloads.loadRecords(); syncDownloads(api) }.onFailure { System.err.println("[library-sync] ${it.message}") } } }
        // A new song's output device is read 1.5 s after it starts, and its audio path logged.
        scope.launch { player.state.map { it.currentTrack?.id }.distinctUntilChanged().collectLatest(TrackIdCollector(kotlin.jvm.internal.Ref.ObjectRef(), this@AppController)::invoke) }
        // The playback speed of the settings goes to the player, now and at each change.
        scope.launch { PlaybackSpeedFlow(settingsStore.state).collect(PlaybackSpeedApplier(this@AppController)) }
        // The equalizer, ReplayGain and crossfade settings go to the player, now and at each change.
        scope.launch { settingsStore.state.collect(SettingsCollector(this@AppController)) }
        // Settings' Song menu lays out the song menus (their order, the actions hidden).
        scope.launch { settingsStore.state.collect(StateApplyCollector) }
        // Connecting to the session bus can take a while; the start does not wait for it.
        scope.launch(Dispatchers.IO) { controlService = RenleVoControlService.start(RemoteRequestHandler(this@AppController)) }
        holdAwakeWhilePlaying()
        scope.launch { SearchStateFlow(settingsStore.state).distinctUntilChanged().collect(DesktopSearchCollector(this@AppController)) }
        // Offline Mode keeps every request off the network; songs play from the downloads. Leaving it drops the
        // downloads' album lists, and OfflineModeCollector reloads the library from the server.
        scope.launch { settingsStore.state.onEach { if (!it.offlineOnly && app.renlevo.android.api.Blocking.isBlocked()) resetAlbums() }.collect(OfflineModeCollector(this@AppController)) }
        followOfflineMode()
        scope.launch {
            enrichmentAccounts.value = runCatching { enrichmentAccountsStore.loadAccounts() }.getOrDefault(EnrichmentAccounts())
            val saved = runCatching { serverConfigStore.loadServerConfig() }.getOrNull()
            // The saved server is signed in to again whether it answers or not: the health monitor's outage strip (or
            // the sign-in dialog, over a refused password) tells what it finds, and its Retry goes on from there.
            if (saved != null) { attachApi(createApi(saved)); switchServer(saved) } else setupDone.value = settingsStore.state.value.setupWizardCompleted
        }
    }

    /** Flag Lyrics keeps each account's flags in [flagStore]; the flag sync sends them to the server's flag playlist. */
    internal fun followLyricsFlags() {
        scope.launch { serverConfigState.collect(LyricsFlagConfigCollector(this@AppController)) }
        LyricFlagSync.start(flagStore, { serverConfigState.value }, { apiState.value })
        scope.launch { serverConfigState.map { it?.baseUrl to it?.username }.distinctUntilChanged().collect(ServerAuthCollector) }
    }
    /** One song's lyrics flag ([key], its id) set or cleared in the flag playlists of [owner] on the signed-in server (`SetFlagTask`). */
    suspend fun updateFlag(owner: String, key: String, enabled: Boolean) {
        val api = apiState.value ?: return
        app.renlevo.android.api.LyricFlagSyncWorker.pushFlagUpdate(enabled, key, app.renlevo.android.api.PlaylistAdapters.adapt(api), owner)
    }

    /** Picks up the last queue once a server is there. */
    fun resume() {
        scrobbleQueues.getCurrent().onAppResumed()
        scope.launch { resumeSession() }
    }

    /** Once signed in, the queue saved at the last exit is put back, paused where it was. */
    suspend fun resumeSession() {
        serverConfigState.first { it != null }
        if (isRestoreBlocked()) return
        val saved = runCatching { queueFile.loadQueue() }.getOrNull() ?: return
        PlayerItemCollector(this, scope).emit(saved)
    }
    /** The launch queue's restore ([PlayerItemCollector]): [RestoreLaunchQueue], under a session token issued as it starts. */
    fun queueRestorer() = QueueRestorer { queue -> RestoreLaunchQueue(queue.resumable(), this, app.renlevo.android.model.SessionTokenIssuer.default.issueToken())(scope) }
    fun interface QueueRestorer { suspend fun restoreQueueAfterRelaunch(queue: app.renlevo.android.model.PlayerItem) }
    fun playbackController(): PlayerController = player
    /** Nothing is restored over a queue that is already up. */
    fun isRestoreBlocked(): Boolean = player.state.value.queue.isNotEmpty()

    fun setActive(value: Boolean) {
        active.value = value
        // A quit saves the queue once more, so the next start resumes where it was and not at the last 5-second beat.
        if (!value) kotlinx.coroutines.runBlocking { QueueSaveCollector(this@AppController, scope).emit(emptyList<Any>()) }
        lifecycle.isClosed = !value
        if (!value) healthMonitor.stop()
        if (!value) controlService?.close()
        // The desktop's search provider is published only while this runs.
        if (!value) applyDesktopSearch(false)
    }

    /** Answers the command line's remote commands (app.renlevo.Control on the session bus) while this runs. */
    @Volatile private var controlService: RenleVoControlService? = null

    /** While music plays, the system does not sleep; with Keep Awake on, the screen saver waits too. */
    val awakeState by lazy { PlaybackSleepGuard(PlaybackSleepGuard.platformHold()) }
    val sleepInhibitor by lazy { ScreenSaverInhibitor() }
    private fun holdAwakeWhilePlaying() {
        scope.launch(Dispatchers.IO) { SleepGuardFlow(player.state).distinctUntilChanged().collect(AwakeStateCollector(this@AppController)) }
        scope.launch(Dispatchers.IO) {
            combine(player.state, settingsStore.state) { playing, settings -> SleepGuardPredicate().shouldInhibitSleep(playing, settings) }
                .distinctUntilChanged().collect(InhibitSleepCollector(this@AppController))
        }
    }

    // ── Sign-in and pairing ─────────────────────────────────────────────────────
    val serverConfigState = MutableStateFlow<ServerConfig?>(null)
    val serverConfig: StateFlow<ServerConfig?> get() = serverConfigState
    val serverFlow: MutableStateFlow<ServerConfig?> get() = serverConfigState
    fun serverConfigState() = serverConfigState
    fun serverConfigFlow(): StateFlow<ServerConfig?> = serverConfigState
    val connectingState = MutableStateFlow(false)
    val connectingFlow: MutableStateFlow<Boolean> get() = connectingState
    val errorFlow = MutableStateFlow<String?>(null)
    fun errorFlow() = errorFlow
    /** True once a server was signed in to, or the setup was finished without one. */
    val setupDone = MutableStateFlow(false)
    /** Why the last sign-in through the pairing form was refused; the form shows it. */
    val pairingHint = MutableStateFlow<String?>(null)
    /** True once the pairing form was dismissed. */
    val dismissedFlag = MutableStateFlow(false)
    private val apiState = MutableStateFlow<SubsonicApi?>(null)
    val currentApi: SubsonicApi? get() = apiState.value
    val apiClient: SubsonicApi? get() = apiState.value
    fun subsonicApi(): SubsonicApi? = apiState.value
    fun currentApi(): SubsonicApi? = apiState.value

    private val autoRefreshState by lazy { settingsStore.state.map { it.autoRefreshEnabled }.stateIn(scope, SharingStarted.Eagerly, settingsStore.state.value.autoRefreshEnabled) }
    fun autoRefreshEnabled(): StateFlow<Boolean> = autoRefreshState
    fun apiClient(): SubsonicApi? = apiState.value
    fun apiOrNull(): SubsonicApi? = apiState.value
    fun serverApi(): SubsonicApi? = apiState.value
    fun api(): SubsonicApi? = apiState.value
    val api: SubsonicApi? get() = apiState.value
    val healthMonitor = HealthMonitor(
        ping = {
            // A refused sign-in is told apart from an outage, so the banner asks to check the sign-in.
            try { apiState.value?.ping(); Health.Healthy }
            catch (e: Exception) {
                val refused = (e is SubsonicException.ApiErrorException && e.isAuthFailure) || (e is ApiErrors.ServerErrorException && e.isAuthFailure())
                if (refused) Health.Failed(app.renlevo.desktop.data.ErrorCategory.AUTH, e.message) else throw e
            }
        },
        scope = scope,
    )
    /** The blocker's Retry: the server is asked at once; true when it answers (the banner follows the probe). */
    suspend fun tryRestoreConnection(): Boolean {
        healthMonitor.requestProbeNow()
        val api = apiState.value ?: return false
        return runCatching { api.ping() }.isSuccess
    }
    fun writeFlagValue(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
    /** The lyrics flags changed here sent to the server's flag playlist and its flags merged in (`LyricFlagSync.flushPending`); true once applied. */
    suspend fun applyPendingChange(): Boolean = LyricFlagSync.flushPending()
    /** The flag playlist read from the server, as [applyPendingChange] reads it; true when it could be. */
    suspend fun loadFlag(): Boolean = applyPendingChange()
    /** Once applied, what shows the flags (Library Doctor's flagged lyrics, Flag or Unflag Lyrics) reads them again. */
    fun onPendingChangeApplied() = app.renlevo.android.model.FlagSource.notifyChanged()

    /** The server's API; a client certificate saved with [config] goes with every request. */
    fun createApi(config: ServerConfig): SubsonicApi =
        SubsonicApi(config, TlsConfigurator.withClientCertificate(httpClient, config.clientCertificate, config.clientCertificatePassword))
    /** Imports a client certificate (.p12 / .pfx) for the signed-in server; false when [password] does not open it. */
    suspend fun importCertificate(path: String, password: String): Boolean {
        val config = serverConfigState.value ?: return false
        val bytes = runCatching { java.io.File(path).readBytes() }.getOrNull() ?: return false
        if (!TlsConfigurator.containsKeyEntry(bytes.inputStream(), password)) return false
        val updated = config.copy(clientCertificate = java.util.Base64.getEncoder().encodeToString(bytes), clientCertificatePassword = password)
        attachApi(createApi(updated))
        publishConfig(updated)
        persistServerConfig(updated)
        runCatching { serverConfigStore.saveServerConfig(updated) }
        return true
    }
    /** The api for [config]; [keptServerId] (the signed-in server's, where [config] is its endpoint) keeps its client certificate. */
    fun buildApi(config: ServerConfig, keptServerId: String?): SubsonicApi {
        val signedIn = serverConfigState.value?.takeIf { keptServerId != null && config.clientCertificate == null }
        return createApi(if (signedIn == null) config else config.copy(clientCertificate = signedIn.clientCertificate, clientCertificatePassword = signedIn.clientCertificatePassword))
    }
    fun attachApi(api: SubsonicApi) { apiState.value = api }
    fun setApi(api: SubsonicApi) = attachApi(api)
    suspend fun applyApi(api: SubsonicApi) = attachApi(api)
    fun activeServerId(): String? = serverConfigState.value?.let { "${it.baseUrl}|${it.username}" }

    /** Signs in with the pairing form; the outcome lands in [serverConfig] or [errorFlow]. */
    fun connect(form: PairingFormState) {
        pairingHint.value = null
        scope.launch { PairingFormConnect(form, this@AppController).invoke(this) }
    }

    fun setErrorMessage(message: String?) { errorFlow.value = message }
    fun setConnecting(value: Boolean) { connectingState.value = value }
    fun showError(message: String, form: PairingFormState) {
        errorFlow.value = message
        pairingHint.value = message
        events.tryEmit(message)
    }
    fun reportFailure(message: String?, form: PairingFormState, config: ServerConfig, elapsed: Long) {
        showError(message ?: "Could not reach that server.", form)
    }
    fun rememberConfig(config: ServerConfig) = clearPending()
    fun persistServerConfig(config: ServerConfig) {
        scope.launch { runCatching { serverStore.upsertServer(config) } }
    }
    fun publishConfig(config: ServerConfig) { serverConfigState.value = config }
    fun setConfig(config: ServerConfig) = publishConfig(config)
    fun applyConfig(config: ServerConfig) = publishConfig(config)
    fun onConnected(config: ServerConfig? = null) {
        // Each sign-in, through the form or a saved server, takes its account, follows its server and watches for its outages.
        config?.let { useAccount(it); followServer() }
        if (!watchingConnection) { watchingConnection = true; scope.launch { ConnectionStateWatcher(healthMonitor, this@AppController).collectConnection(this) }; scope.launch { ReachabilityWatcher(healthMonitor)(this) } }
        setupDone.value = true
        errorFlow.value = null
        // Scrobbles kept while the server was away go out when it is back.
        scrobbleQueues.getCurrent().start(scope, { id, time -> checkNotNull(apiState.value).scrobble(id, submission = true, time = time) })
    }
    /** After a sign-in through the form: the last queue comes back (the library is loaded already). */
    fun refreshAfterConnect() = resume()

    /** Signs in with a saved server: the api, the server and the library follow it. */
    suspend fun switchSession(config: ServerConfig): Boolean {
        val api = createApi(config)
        // In Offline Mode nothing is asked of the server: the downloads and the library copy stand in for it.
        val offline = settingsStore.state.value.offlineOnly
        val failure = if (offline) null else runCatching { api.ping() }.exceptionOrNull()
        if (failure != null) {
            errorFlow.value = describeFailure(failure, config.password, config, 0).message ?: "Could not reach ${config.baseUrl}."
            pairingHint.value = errorFlow.value
            // Switching from a signed-in server (Saved Servers) tells it in the window's toast.
            Notices.post(errorFlow.value!!, Notices.NoticeKind.UNREACHABLE)
            return false
        }
        attachApi(api)
        switchServer(config)
        return true
    }
    /** The sign-in dialog over a refused sign-in: the signed-in server's config with these, kept once the server takes them. */
    suspend fun submitCredentials(username: String, password: String, host: String): Boolean {
        val config = (serverConfigState.value ?: ServerConfig(baseUrl = "", username = "", password = ""))
            .copy(baseUrl = encryptor.encrypt(host), username = username.trim(), password = password)
        if (!switchSession(config)) return false
        persistServerConfig(config)
        runCatching { serverConfigStore.saveServerConfig(config) }
        healthMonitor.requestProbeNow()
        return true
    }
    /** The account, its sessions and the library follow [config], whose api is attached. */
    suspend fun switchServer(config: ServerConfig) {
        serverConfigState.value = config
        onConnected(config)
        // In Offline Mode the library loads once Offline Mode is switched off (OfflineModeCollector).
        if (!settingsStore.state.value.offlineOnly) loadSignedInLibrary() else scope.launch { settingsStore.state.first { !it.offlineOnly }; healthMonitor.start(); librarySync.start() }
    }
    private suspend fun loadSignedInLibrary() {
        healthMonitor.start()
        refreshLibrary()
        librarySync.start()
    }
    private var watchingConnection = false
    /** The signed-in account (server and user): its own scrobble queue, exclusions and corrections follow it. */
    private val accountState = app.renlevo.android.model.AccountUtils.AccountState()
    private fun useAccount(config: ServerConfig?) {
        accountState.update(app.renlevo.android.model.AccountUtils.buildKeyFromConfig(config))
        exclusionStore.reload()
        metadataCorrectionStore.reload()
        artistNameCorrections.reload()
    }
    private var followingServer = false
    /** From the start, or the first sign-in, on: the config sync, the snooze and wishlist sessions and Library Doctor follow the server signed in to. */
    private fun followServer() {
        if (followingServer) return
        followingServer = true
        scope.launch(start = kotlinx.coroutines.CoroutineStart.UNDISPATCHED) { serverConfigState.collect(ServerConfigCollector(scope, this@AppController)) }
        // A later change of server, user or password makes the work issued before it stale and drops the pooled connections.
        scope.launch(start = kotlinx.coroutines.CoroutineStart.UNDISPATCHED) {
            serverConfigState.map { Triple(it?.baseUrl, it?.username, it?.password) }.distinctUntilChanged().drop(1).collect(SessionResetCollector(this@AppController))
        }
    }
    /** The pairing session that async work is issued in (`SessionTokenIssuer`); its reset makes that work stale. */
    val sessionManager get() = app.renlevo.android.model.SessionTokenIssuer.default
    /** The wishlist of each server and user, in wishlist.json. */
    fun loginCallbacks(): app.renlevo.android.model.WishlistKeyValueStore {
        val file = app.renlevo.desktop.librarydoctor.SettingsStore(AppDirectories.dataDir().resolve("wishlist.json"))
        return object : app.renlevo.android.model.WishlistKeyValueStore {
            override fun get(key: String): String? = file.getValue(key)
            override fun put(key: String, value: String) = file.setValue(key, value)
        }
    }
    val serverConfigSync = app.renlevo.android.api.ServerConfigSync({})
    /** A new server starts with nothing queued: the queue of the server before stops and goes, shuffle and repeat are off. */
    fun resetState() {
        player.stop()
        player.setQueue(emptyList(), play = false)
        player.setShuffle(false)
        player.setRepeatMode(app.renlevo.android.model.RepeatMode.OFF)
        // resetState (ResetState.kt), which this member shadows: the settings' queue and panel state.
        resetSettingsState()
    }
    /** The library's lists; [LibraryLists.refresh] drops those of the server before. */
    fun libraryRepository() = LibraryLists()
    inner class LibraryLists {
        fun refresh() {
            artists.value = emptyList(); songs.value = emptyList(); genres.value = emptyList(); playlists.value = emptyList()
            albumsBySort.value = emptyMap()
        }
    }
    /** The connection's state; reset() probes the server signed in to anew. */
    fun connectionState() = healthMonitor
    suspend fun saveInBook(config: ServerConfig): Boolean =
        runCatching { serverStore.upsertServer(config) }.isSuccess
    /** Signs in with a saved server; one that does not answer keeps the one signed in, and says so in a toast. */
    fun switchToSavedServer(server: SavedServer) {
        connectingState.value = true
        scope.launch {
            SavedServerConnect(server, this@AppController, { failure ->
                if (failure != null) Notices.post(describeFailure(failure, server.config.password, server.config, 0).message ?: "Could not reach ${server.config.baseUrl}.", Notices.NoticeKind.UNREACHABLE)
            }, showError = true)()
        }
    }
    fun saveCurrentServer() {
        val config = serverConfigState.value ?: return
        scope.launch { saveInBook(config) }
    }

    /** Signs out: the api and the library are dropped, the saved sign-in is removed. */
    fun disconnect() {
        healthMonitor.stop()
        apiState.value = null
        useAccount(null)
        serverConfigState.value = null
        libraryRepository().refresh()
        scope.launch { runCatching { serverConfigStore.deleteServerConfig() } }
    }

    // ── Library folders ─────────────────────────────────────────────────────────
    /** The music folders chosen in Settings, Server, Libraries; each choice is kept in settings.json (`selectedLibraryIds`). */
    val librarySelection = MutableStateFlow(LibrarySelection(settingsStore.state.value.selectedLibraryIds.toSet()))
    fun librarySelection() = librarySelection
    fun folderSelection(): StateFlow<LibrarySelection> = librarySelection
    fun selectionState() = librarySelection
    val musicFolderIds: List<String> get() = librarySelection.value.sortedSelectedIds()
    fun musicFolderIds(): List<String> = librarySelection.value.sortedSelectedIds()
    fun currentMusicFolderId(): String? = musicFolderIds().singleOrNull()
    fun toggleLibrary(id: String) {
        val current = librarySelection.value
        val ids = if (id in current.selectedIds) current.selectedIds - id else current.selectedIds + id
        selectLibraries(ids)
    }
    fun selectAllLibraries() = selectLibraries(emptySet())
    private fun selectLibraries(ids: Set<String>) {
        librarySelection.value = librarySelection.value.copy(selectedIds = ids)
        scope.launch { settingsStore.update { it.copy(selectedLibraryIds = ids.toList()) }; refreshLibrary() }
    }

    // ── Browsing: artists, albums, songs, genres, playlists ─────────────────────
    val artists = MutableStateFlow<List<Artist>>(emptyList())
    fun artists(): StateFlow<List<Artist>> = artists
    val albumsBySort = MutableStateFlow<Map<AlbumSortType, List<Album>>>(emptyMap())
    fun albumsBySort(): StateFlow<Map<AlbumSortType, List<Album>>> = albumsBySort
    fun homeShelves(): StateFlow<Map<AlbumSortType, List<Album>>> = albumsBySort
    val songs = MutableStateFlow<List<Track>>(emptyList())
    fun songs(): StateFlow<List<Track>> = songs
    fun songsLoading() = songsLoadingState
    private val songsLoadingState = MutableStateFlow(false)
    val genres = MutableStateFlow<List<Genre>>(emptyList())
    fun genres(): StateFlow<List<Genre>> = genres
    val playlists = MutableStateFlow<List<Playlist>>(emptyList())
    fun playlists(): StateFlow<List<Playlist>> = playlists
    fun playlistsState() = playlists
    fun playlistsFlow(): StateFlow<List<Playlist>> = playlists
    val radioStations = MutableStateFlow<List<RadioStation>>(emptyList())
    fun radioStations(): StateFlow<List<RadioStation>> = radioStations
    /** The stations of each account as the server last gave them (a file each), shown again while offline. */
    val radioStationStore = app.renlevo.android.api.RadioStationStoreFactory.create({ it }, { key, json ->
        runCatching { app.renlevo.desktop.data.AppDirectories.cacheDir().resolve("radio-stations").toFile().apply { mkdirs() }.resolve(Integer.toHexString(key.hashCode()) + ".json").writeText(json) }
    }, keyProvider = { activeServerId().orEmpty() })
    val albumTracks = MutableStateFlow<List<Track>>(emptyList())
    val playlistTracks = MutableStateFlow<List<Track>>(emptyList())
    private val albumPageSize = 60
    private val songPageSize = 500

    /** Loads every list of the library from the signed-in server. */
    suspend fun refreshLibrary() {
        val api = apiState.value ?: return
        // In Offline Mode the lists are the downloads', and nothing is asked of the server.
        offlineTracks()?.let { return showDownloads(it) }
        coroutineScope {
            launch { refreshArtists() }
            launch { refreshAlbums() }
            launch { runCatching { genres.value = api.loadGenres() } }
            launch { runCatching { radioStations.value = FetchRadioStations(api, this@AppController)() } }
            launch { refreshPlaylists() }
            launch { loadSongs(api) }
            launch { refreshStarred() }
        }
        refreshHome()
    }
    fun reloadLibrary() { scope.launch { refreshLibrary() } }
    fun reload() = reloadLibrary()
    fun syncLibrary() = reloadLibrary()
    /** Whether the link is metered, as NetworkManager tells: the library mirror and the player's stream quality follow it. */
    val meteredMonitor by lazy { app.renlevo.desktop.data.MeteredMonitor().also { it.start() } }
    /** The offline library mirror of the signed-in account (Settings, Library & Data, Library Sync); it runs at each sign-in while it is on. */
    val librarySync by lazy {
        app.renlevo.desktop.data.LibrarySyncController(scope, { apiState.value }, { meteredMonitor.state.value.allowsDownloads() }, { id, px -> apiState.value?.getCoverArtUrl(id, px) })
    }
    /** The offline Home's shelves: the downloaded albums and songs as the library mirror files them (newest, favorites, played). */
    suspend fun loadSavedShelves(albums: List<app.renlevo.desktop.scenes.OfflineHomeGroup>): app.renlevo.desktop.scenes.OfflineSavedShelves {
        val byAlbum = albums.associateBy { it.albumId ?: it.id }
        val records = downloads.records.value
        val shelves = librarySync.offlineStore()?.fetchSelection(byAlbum.keys, records.map { it.trackId }.toSet(), emptyList(), musicFolderIds())
            ?: return app.renlevo.desktop.scenes.OfflineSavedShelves.empty
        return app.renlevo.desktop.scenes.OfflineHomeGrouper.resolveSelection(shelves, albums)
    }
    fun refresh(force: Boolean = false) = reloadLibrary()

    suspend fun refreshArtists() {
        val api = apiState.value ?: return
        runCatching { artists.value = api.getArtists(selectedFolderIds = musicFolderIds()) }
            .onFailure { errorFlow.value = it.message }
    }

    suspend fun refreshAlbums() {
        val api = apiState.value ?: return
        val shelves = listOf(AlbumSortType.ALPHABETICAL_BY_NAME, AlbumSortType.NEWEST, AlbumSortType.RECENT, AlbumSortType.BY_RELEASE_DATE,
            AlbumSortType.FREQUENT, AlbumSortType.RANDOM, AlbumSortType.STARRED)
        for (sort in shelves) {
            val page = runCatching { albumPage(api, sort, 0) }.getOrNull() ?: continue
            albumsBySort.value = albumsBySort.value + (sort to page)
        }
    }
    /** Each sort's albums are walked by its own paginator, through the albums filter; by artist and year through [artistPaginator]. */
    private val albumPaginators = java.util.concurrent.ConcurrentHashMap<AlbumSortType, app.renlevo.android.model.AlbumPaginator>()
    private val artistPager = app.renlevo.android.api.AlbumPager()
    internal fun artistPaginator(): app.renlevo.android.api.AlbumPager = artistPager
    private suspend fun albumPage(api: SubsonicApi, sort: AlbumSortType, offset: Int): List<Album> =
        albumPaginators.getOrPut(sort) { app.renlevo.android.model.AlbumPaginator() }.fetchPage(albumsFilter.value, offset, albumPageSize,
            AlbumPageSource(sort, this, AlbumPageLoader(api, sort, this)))
    fun reloadAlbums() { scope.launch { refreshAlbums() } }
    fun resetAlbums() { albumsBySort.value = emptyMap() }
    /** A genre's or a label's album sort (`ScopedSortForwarder`), kept in settings.json by its wire name; none kept is Alphabetical. */
    fun scopedAlbumSort(settings: app.renlevo.desktop.data.DesktopSettings = settingsStore.state.value): app.renlevo.android.model.ScopedAlbumSort =
        app.renlevo.android.model.ScopedAlbumSort.fromLabel(settings.scopedAlbumSort)
    fun setScopedAlbumSort(mode: app.renlevo.android.model.ScopedAlbumSort) { scope.launch { settingsStore.update { it.copy(scopedAlbumSort = mode.label) } } }
    /** Leaving Offline Mode: the server is probed at once, so what follows its reach (the outage strip, the lists kept while it is away) need not wait for the next beat. */
    fun refreshPlaybackState() = healthMonitor.requestProbeNow()

    suspend fun fetchAlbumsSorted(api: SubsonicApi, sort: AlbumSortType, offset: Int, limit: Int): List<Album> =
        api.getAlbumList(type = sort, size = limit, offset = offset, folderIds = musicFolderIds())
    suspend fun loadAlbumPage(api: SubsonicApi, offset: Int, limit: Int): List<Album> =
        fetchAlbumsSorted(api, AlbumSortType.ALPHABETICAL_BY_NAME, offset, limit)

    /** Appends the next page of albums in [sort] order. */
    fun loadMoreAlbums(sort: AlbumSortType) {
        val api = apiState.value ?: return
        scope.launch {
            val have = albumsBySort.value[sort].orEmpty()
            val page = runCatching { albumPage(api, sort, have.size) }.getOrNull() ?: return@launch
            albumsBySort.value = albumsBySort.value + (sort to (have + page))
        }
    }

    /** The library folders and the albums filter that a decade's page keeps to ([loadMoreAlbums] of LoadMoreAlbums). */
    fun albumScope(): List<String> = musicFolderIds()
    fun albumFilter(): AlbumListFilter = albumsFilter.value
    private val decadePaginators = java.util.concurrent.ConcurrentHashMap<AlbumDecades.YearRange, app.renlevo.android.model.AlbumPaginator>()
    /** The albums of [range], page by page through [filter] (one walk a range), from `AlbumPageFetcher`, within the library [folders]. */
    fun albumPageSource(folders: List<String>, filter: AlbumListFilter, range: AlbumDecades.YearRange): app.renlevo.android.model.AlbumRepository.AlbumQuery {
        val paginator = decadePaginators.getOrPut(range) { app.renlevo.android.model.AlbumPaginator() }
        return object : app.renlevo.android.model.AlbumRepository.AlbumQuery {
            override suspend fun fetchAlbums(size: Int, offset: Int): List<Album> = paginator.fetchPage(filter, offset, size) { start, count ->
                AlbumPageFetcher(false, range, apiState.value, emptyList(), this@AppController, folders).fetchAlbums(start, count)
            }
        }
    }

    /** Every song, page by page, through the empty search. */
    suspend fun loadSongs(api: SubsonicApi): List<Track> {
        songsLoadingState.value = true
        val all = ArrayList<Track>()
        try {
            while (true) {
                val page = api.search("", 0, 0, songPageSize, songOffset = all.size, musicFolderIds = musicFolderIds(), skipLimiter = true).tracks
                all += page
                if (page.size < songPageSize) break
            }
        } catch (e: Exception) {
            if (all.isEmpty()) errorFlow.value = e.message
        } finally {
            songsLoadingState.value = false
        }
        val prepared = prepareSongs(all)
        songs.value = prepared
        return prepared
    }
    suspend fun loadAllSongs(): List<Track> = apiState.value?.let { loadSongs(it) } ?: songs.value
    fun prepareSongs(tracks: List<Track>): List<Track> = prepareTracks(tracks)
    suspend fun loadTracks(): List<Track> = loadAllSongs()
    fun canLoadMoreSongs(): Boolean = apiState.value != null && !songsLoadingState.value && songs.value.isEmpty()
    private var songsLoader: Job? = null
    /** The load of every song (the Songs page's), started while none is loaded or loading; a letter jump waits for it (LoadJumpPageTask). */
    fun pageLoader(): Job = songsLoader?.takeIf { it.isActive }
        ?: if (songs.value.isNotEmpty()) Job().apply { complete() } else scope.launch { loadAllSongs() }.also { songsLoader = it }
    /** Waits for the songs' load; false, as every page is loaded then (the letter jump lands on what is there). */
    suspend fun loadSongsPageForJump(): Boolean { LoadJumpPageTask(this).runLoadJump(); return false }

    val mixSeeds = MutableStateFlow<List<Playlist>>(emptyList())
    fun mixSeedsState() = mixSeeds
    /** Home's Made for You shelf: the signed-in user's mix playlists (a mix record in the comment), in the order their schedule gives. */
    fun madeForYou(): List<app.renlevo.android.api.MixPlaylist> =
        app.renlevo.android.api.MixPlaylistFinder.buildMixPlaylists(playlists.value, 12, serverConfigState.value?.username)
    /** Plays the Made for You mix [id]; a time-of-day one opens the mix for now (`MixForNowSession`): as the part of the day changes, that of the new one follows. */
    suspend fun playMix(id: String) {
        val tracks = prepareTracks(fetchPlaylistTracks(id))
        playTracks(tracks)
        val mixes = app.renlevo.android.model.MixResolver.indexByTimeOfDay(madeForYou())
        val slot = mixes.entries.firstOrNull { it.value.label == id }?.key ?: return
        synchronized(player) {
            player.mixController.replaceSession(app.renlevo.android.model.MixForNowSession(mixes, slot, tracks.mapTo(LinkedHashSet()) { it.id },
                fetch = { prepareTracks(fetchPlaylistTracks(it)) }))
        }
    }
    /** The playlists through [PlaylistsLoader]: those in memory while offline, else the server's. */
    suspend fun refreshPlaylists() {
        apiState.value ?: return
        val offline = settingsStore.state.value.offlineOnly || healthMonitor.state.value == app.renlevo.desktop.data.ConnectionState.UNREACHABLE
        runCatching { playlists.value = PlaylistsLoader(offline, this).load() }.onFailure { errorFlow.value = it.message }
        // The playlists a mix's refresh reads (RefreshRecommendationsJob), which it reads again after.
        mixSeeds.value = playlists.value
        // The server's list is kept on disk, where PlaylistsLoader reads it back at a start in Offline Mode.
        // A mirrored playlist's songs follow it (Mirror offline).
        if (!offline) scope.launch { syncMirroredPlaylists() }
        if (!offline) runCatching { libraryCache.write("playlists", libraryCache.json.encodeToString(kotlinx.serialization.builtins.ListSerializer(Playlist.serializer()), playlists.value)) }
    }

    /** The tracks of one playlist, read through [loadTracksById], which keeps them in [playlistTracks]. */
    suspend fun fetchPlaylistTracks(id: String): List<Track> {
        // An empty or unread playlist leaves the list as it was: no songs of the one before.
        playlistTracks.value = emptyList()
        loadTracksById(id)
        return playlistTracks.value
    }
    /** Mix with Playlist: plays [tracks] with [other]'s songs that they lack between them; false when [other] could not be read. */
    suspend fun mixWithPlaylist(tracks: List<Track>, other: Playlist): Boolean {
        val second = runCatching { PlaylistDetailLoader(isOffline(), this).load(other.id).tracks }.getOrNull() ?: return false
        player.playMix(app.renlevo.android.model.PlaylistMix.mixTracks(tracks, second, other.name))
        return true
    }
    /** Offline Mode is on, or the server is out of reach. */
    fun isOffline(): Boolean = settingsStore.state.value.offlineOnly || healthMonitor.state.value == app.renlevo.desktop.data.ConnectionState.UNREACHABLE

    /** The album and its tracks; the tracks are kept in [albumTracks]. */
    suspend fun loadAlbum(albumId: String): Pair<Album, List<Track>>? {
        val api = apiState.value ?: return null
        return (runCatching { api.getAlbumWithSongs(albumId) }.getOrNull()
            // In Offline Mode, the album's downloaded songs.
            ?: downloadedTracks(albumId).takeIf { it.isNotEmpty() && app.renlevo.android.api.Blocking.isBlocked() }?.let { downloadedAlbum(albumId, it) to it }
            // With the server out of reach, the album as the library mirror holds it.
            ?: librarySync.offlineStore()?.api?.getAlbumWithTracks(albumId)?.let { it.album to it.tracks })?.also { albumTracks.value = it.second }
    }
    fun publishAlbumTracks(tracks: List<Track>) { albumTracks.value = tracks }

    /**
     * While Offline Mode is on, Albums, Songs, Artists, Genres and Favorites list only the downloads of the signed-in server;
     * once it is off, the server's library again (OfflineModeCollector).
     */
    private fun followOfflineMode() = scope.launch {
        settingsStore.state.map { it.offlineOnly }.distinctUntilChanged().collectLatest { offline ->
            if (offline) {
                runCatching { refreshDownloads() }
                combine(downloads.records, serverConfigState) { _, _ -> downloadedTracks() }.collect { tracks -> showDownloads(tracks) }
            }
        }
    }
    /** The library's lists from the downloaded [tracks], as the library's indexer builds them from songs. */
    private suspend fun showDownloads(tracks: List<Track>) = coroutineScope {
        // The playlists as kept on disk, for the downloaded playlists' names.
        refreshPlaylists()
        songs.value = prepareSongs(tracks)
        // Each sort of the downloaded albums, as the library's indexer sorts them (AlbumLoader).
        albumsBySort.value = AlbumSortType.entries.associateWith { sort -> AlbumLoader(LibraryIndexer, tracks, sort).loadAlbums(scope) }
        // The artists with the covers and sort names the server gave them (loadLibraryIndex), and the genres.
        artists.value = ArtistLoader(LibraryIndexer, tracks, loadLibraryIndex()).loadArtists(this)
        genres.value = GenreLoader(LibraryIndexer, tracks).loadGenres(this)
        refreshStarred()
    }
    /** The downloaded songs while Offline Mode is on; null while it is off. */
    fun offlineTracks(): List<Track>? = if (settingsStore.state.value.offlineOnly) downloadedTracks() else null
    /**
     * In Offline Mode, the favorites among the downloads: the songs starred, and the albums and artists starred of those the indexer
     * builds from the downloaded songs; null while it is off, or while the stars were never read (a start in Offline Mode).
     */
    suspend fun offlineFavorites(): SearchResults? = offlineTracks()?.takeIf { trackStarsState.value.hasLoaded }?.let { tracks ->
        coroutineScope { SearchResults(ArtistLoader(LibraryIndexer, tracks, loadLibraryIndex()).loadArtists(this).filter(::isArtistFavorite),
            LibraryIndexer.albumsOf(tracks).filter(::isAlbumFavorite), tracks.filter(::isTrackFavorite)) }
    }
    /** The downloaded songs of the signed-in server (of [albumId] alone when given), by album, disc and track. */
    private fun downloadedTracks(albumId: String? = null): List<Track> = downloads.serverRecords
        .filter { albumId == null || it.albumId == albumId }
        .sortedWith(compareBy({ it.album?.lowercase() }, { it.discNumber ?: 1 }, { it.trackNumber ?: 0 }))
        .map(app.renlevo.desktop.data.DownloadMapper::toTrack)
    /** An album as its downloaded songs tell it. */
    private fun downloadedAlbum(id: String, tracks: List<Track>) = Album(
        id = id, name = tracks.first().album ?: "Unknown Album", artist = tracks.first().albumArtist ?: tracks.first().artist,
        coverArtId = tracks.firstNotNullOfOrNull { it.coverArtId }, year = tracks.firstNotNullOfOrNull { it.year },
        songCount = tracks.size, duration = tracks.sumOf { it.duration ?: 0 },
    )
    fun setTracks(tracks: List<Track>) { albumTracks.value = tracks }
    fun setTrackList(tracks: List<Track>) { albumTracks.value = tracks }
    fun applyTracks(tracks: List<Track>) = setTrackList(tracks)
    fun applyPlaylistTracks(tracks: List<Track>) { playlistTracks.value = tracks }

    /**
     * The albums of one artist (ArtistWithAlbumsLoader: from the library's songs while they are loaded, else the server's),
     * with every track of them in album order (their songs through LoadArtistAlbums); for an artist with no album, the songs it contributed.
     */
    suspend fun loadArtistAlbums(artistId: String): ArtistAlbums {
        val api = apiState.value ?: return ArtistAlbums(emptyList(), emptyList())
        val artist = Artist(artistId, "")
        val contributed = androidx.compose.runtime.mutableStateOf(emptyList<Track>())
        val albums = runCatching { ArtistWithAlbumsLoader(libraryTracks().takeIf { it.isNotEmpty() }, this, api, LibraryRoute.ArtistD(artist), contributed)() }
            .getOrNull()?.albums.orEmpty()
        kotlinx.coroutines.coroutineScope { runOn(this@AppController, artist, albums) }
        return ArtistAlbums(albums, artistSongsState.value[artistId].orEmpty().ifEmpty { contributed.value })
    }
    /** The songs of each artist's albums, by artist id, as [loadArtistAlbums] loaded them last. */
    val artistSongsState = MutableStateFlow<Map<String, List<Track>>>(emptyMap())
    /** Loads the songs of [artist]'s [albums] (the server's list of its albums where none are given) in album order into [artistSongsState]. */
    suspend fun loadArtistAlbums(artist: Artist, albums: List<Album>) {
        val api = apiState.value ?: return
        val list = albums.ifEmpty { runCatching { api.getArtistWithAlbums(artist.id).second }.getOrDefault(emptyList()) }
        artistSongsState.update { it + (artist.id to mergeAlbumTracks(api, list, artist.id).tracks) }
    }
    /**
     * The songs of [albums] in album order, each album once and each song once (the api's `ArtistQueueLoader`), less
     * the songs of a compilation that neither are nor credit the artist of id [text] (where one is given).
     */
    suspend fun mergeAlbumTracks(client: SubsonicApi, albums: List<Album>, text: String): app.renlevo.android.model.AlbumMerger.Result =
        // In Offline Mode, each album's downloaded songs.
        app.renlevo.android.api.ArtistQueueLoader.queueAlbums(albums) { id -> offlineTracks()?.filter { it.albumId == id } ?: client.getAlbumWithSongs(id).second }.let { merged ->
            merged.copy(tracks = merged.tracks.filter { t -> text.isBlank() || t.artistId == null || t.artistId == text || t.credits.any { it.id == text } })
        }
    data class ArtistAlbums(val albums: List<Album>, val tracks: List<Track>)
    /** The held [tracks] of [albums], album by album, become the track list (AlbumTracksLambda); an empty pick leaves it, as [MergedAlbumTracksLoader]'s does. */
    fun storeAlbumTracks(albums: List<Album>, tracks: List<Track>) =
        albums.flatMap { album -> tracks.filter { it.albumId == album.id } }.distinctBy { it.id }.takeIf { it.isNotEmpty() }?.let(::setTrackList)
    /** [artist] with its albums in the library folders chosen; one the server lists no album of, with the songs a search finds of it (ArtistWithAlbumsLoader). */
    suspend fun loadArtistDetails(client: SubsonicApi, artist: Artist): app.renlevo.android.api.ArtistAlbums =
        app.renlevo.android.api.searchArtistDetails(client, artist.id, musicFolderIds())
    /** The artist page's albums of the artist of [artistId] handed on (FetchAlbumsCoroutine): their songs load as [loadArtistAlbums] loads them. */
    suspend fun setArtistAlbums(artistId: String, albums: List<Album>) = loadArtistAlbums(Artist(artistId, ""), albums)
    /** An artist's songs as an artist plays: newest album first. */
    suspend fun loadArtistNewestFirst(artistId: String): List<Track> = loadArtistAlbums(artistId).let { artist ->
        app.renlevo.android.model.AlbumSortOrder.YEAR_NEWEST.sortAlbums(artist.albums).flatMap { album -> artist.tracks.filter { it.albumId == album.id } }
    }
    /** Plays one artist at a time (ArtistPlayAdapter). */
    val artistActions = app.renlevo.android.model.ArtistActionRunner(scope)

    suspend fun loadTracksByGenre(genre: String): List<Track> = offlineTracks()?.let { LibraryIndexer.tracksByGenre(it, genre, songPageSize) } ?:
        apiState.value?.let { runCatching { it.loadTracksByGenre(genre, count = songPageSize, offset = 0, musicFolderIds = musicFolderIds()) }.getOrNull() }.orEmpty()

    // ── Search ──────────────────────────────────────────────────────────────────
    val searchResults = MutableStateFlow<SearchResults?>(null)
    fun searchResults(): StateFlow<SearchResults?> = searchResults
    private val searchingState = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> get() = searchingState
    /** Why the last search failed; null once one answers. */
    val searchError = MutableStateFlow<String?>(null)
    fun searching(): StateFlow<Boolean> = searchingState
    private val searchText = MutableStateFlow("")
    val pendingSearchQuery = MutableStateFlow<String?>(null)
    fun setSearchText(text: String) { searchText.value = text }
    fun setSearchQuery(query: String) { searchText.value = query }
    fun clearPendingSearchQuery() { pendingSearchQuery.value = null }
    fun applySearch() = search()

    private var searchJob: Job? = null
    /** Searches the server for the text set last; the answer lands in [searchResults]. A newer search cancels the one before, so a slower, older answer never lands last. */
    fun search() {
        val api = apiState.value ?: return
        val query = searchText.value.trim()
        searchJob?.cancel()
        if (query.isEmpty()) { searchResults.value = null; searchingState.value = false; return }
        searchJob = scope.launch {
            searchingState.value = true
            try {
                searchResults.value = runCatching { if (isOffline()) searchOffline(query) else searchLibrary(api, query) }
                    .onFailure { if (it is kotlinx.coroutines.CancellationException) throw it; errorFlow.value = it.message; searchError.value = it.message ?: "The server did not answer." }
                    .onSuccess { searchError.value = null }.getOrNull()
            } finally {
                // A search cancelled for a newer one leaves the flag to that one.
                if (isActive) searchingState.value = false
            }
        }
    }

    // ── Favourites and ratings ──────────────────────────────────────────────────
    val trackStarsState = MutableStateFlow(FavoriteIds.Empty)
    val albumStarsState = MutableStateFlow(FavoriteIds.Empty)
    val artistStarsState = MutableStateFlow(FavoriteIds.Empty)
    val favorites: StateFlow<FavoriteIds> get() = trackStarsState
    private val starredState = MutableStateFlow<SearchResults?>(null)
    /** The starred albums, artists and songs; null until they are loaded. */
    fun favorites(): StateFlow<SearchResults?> = starredState
    fun trackStars(): StateFlow<FavoriteIds> = trackStarsState
    fun albumStars(): StateFlow<FavoriteIds> = albumStarsState
    fun artistStars(): StateFlow<FavoriteIds> = artistStarsState
    val favoriteSongs = MutableStateFlow<List<Track>>(emptyList())
    val ratingOverrides = MutableStateFlow(RatingOverrides())

    /** The starred songs, albums and artists of the server. */
    suspend fun refreshStarred() {
        val api = apiState.value ?: return
        offlineFavorites()?.let { found ->
            favoriteSongs.value = found.tracks
            starredState.value = found
            return targetMessagesState.update { it - NavDestination.FAVORITES.name }
        }
        // A failed load is told where the Favorites page shows it (the terminal client), in place of "Loading".
        val starred = runCatching { SearchResultsFetch(api, this@AppController).fetchResults() }
            .onFailure { e -> targetMessagesState.update { it + (NavDestination.FAVORITES.name to (e.message ?: "The server did not answer.")) } }.getOrNull() ?: return
        targetMessagesState.update { it - NavDestination.FAVORITES.name }
        // The stars still being sent, and those sent since the server answered, show as they will stand.
        val pending = favoriteQueue.pendingFavorites
        val merged = FavoriteResolver.applyFavorites(starred, pending.filter { it.kind == FavoriteKind.SONG }, pending, starredState.value, ::starredFor)
        favoriteSongs.value = merged.tracks
        starredState.value = merged
        trackStarsState.value = FavoriteIdsResolver(FavoriteKind.SONG, this)(starred, pending, 0L)
        albumStarsState.value = FavoriteIdsResolver(FavoriteKind.ALBUM, this)(starred, pending, 0L)
        artistStarsState.value = FavoriteIdsResolver(FavoriteKind.ARTIST, this)(starred, pending, 0L)
    }
    /** Stars and ratings wait in pending-stars.json of the data folder until the server takes them, the server they were given on (its key) for stars. */
    private val pendingStarStore by lazy { app.renlevo.desktop.librarydoctor.LyricsFlagBinder.createFlagStore(AppDirectories.dataDir().resolve("pending-stars.json")) }
    val favoriteQueue by lazy { app.renlevo.android.api.FavoriteSyncQueue(app.renlevo.android.api.PendingFavoritesStore({ pendingStarStore.getValue("pendingFavorites") }, { pendingStarStore.setValue("pendingFavorites", it.orEmpty()) })).also { q -> q.changeListener = { refreshFavorites() } } }
    val ratingQueue by lazy { app.renlevo.android.api.RatingSyncQueue(app.renlevo.android.api.JsonPendingRatingStore({ pendingStarStore.getValue("pendingRatings") }, { pendingStarStore.setValue("pendingRatings", it.orEmpty()) })) }
    private val starSender = app.renlevo.android.api.StarActionFactory.create { apiState.value }
    private val ratingSender: suspend (String, Int) -> Unit = { id, rating -> (apiState.value ?: throw java.io.IOException("not signed in")).setRating(id, rating) }
    /** At each sign-in, when the server is back and when Offline Mode ends, the stars and ratings kept go out. */
    private fun followPendingStars() = scope.launch {
        combine(apiState, serverConfigState, app.renlevo.android.api.ReachabilityMonitor.unreachableFlow, app.renlevo.android.api.Blocking.blockedFlow) { api, config, away, offline -> Triple(api, config, away || offline) }.collect { (api, config, paused) ->
            favoriteQueue.serverKey = config?.let { app.renlevo.android.api.FavoriteSyncQueue.formatKey(it.baseUrl, it.username) }
            if (api == null || paused) return@collect
            favoriteQueue.retryPending(starSender)
            ratingQueue.flush(ratingSender)
        }
    }
    /** The stars sent this session, by kind. */
    private val sentStars = MutableStateFlow<Map<FavoriteKind, Map<String, Boolean>>>(emptyMap())
    fun starredFor(kind: FavoriteKind): Map<String, Boolean> = sentStars.value[kind].orEmpty()
    fun refreshFavorites() { scope.launch { refreshStarred() } }
    suspend fun starredForCatchUp(): List<Track> { refreshStarred(); return favoriteSongs.value }

    fun isTrackFavorite(track: Track): Boolean = trackStarsState.value.isFavorite(track.id, track.isStarred)
    fun isAlbumFavorite(album: Album): Boolean = albumStarsState.value.isFavorite(album.id, album.isStarred)
    fun isArtistFavorite(artist: Artist): Boolean = artistStarsState.value.isFavorite(artist.id, artist.isStarred)
    fun toggleTrackFavorite(track: Track): Job {
        val loved = !isTrackFavorite(track)
        return toggleStar(trackStarsState, track.id, !loved, StarKind.SONG).also { sent ->
            scope.launch { sent.join(); if (isTrackFavorite(track) == loved) sendLove(track, loved) }
        }
    }
    /** A favorite song goes to Last.fm as a love and to ListenBrainz as loved feedback (a love that can't be sent waits in [listenBrainzLoves]), where their sync settings are on and an account is linked. */
    private suspend fun sendLove(track: Track, loved: Boolean) {
        LastFmLoveSync(LastFmSetLovedCall(this), LastFmLoveSyncEnabled(this)) { enrichmentAccounts.value.lastFmSessionKey != null }.setLovedTrack(track, loved)
        if (loved) return listenBrainzLoves.love(track)
        if (!ListenBrainzLoveSyncEnabled(this)() || enrichmentAccounts.value.listenBrainzToken == null) return
        runCatching {
            val mbid = musicBrainz.resolveRecordingId(SeedBuilder.artistDisplay(track), track.title, track.musicBrainzId) ?: return
            listenBrainzClient.submitRecordingFeedback(mbid, 0)
        }.onFailure { println("[listenbrainz] unlove failed for ${track.title}: ${it.message}") }
    }
    /** The loves of the ListenBrainz account, which the catch-up does not send again. */
    suspend fun listenBrainzLovedForCatchUp(): List<app.renlevo.android.api.enrich.EnrichedItem> =
        listenBrainzClient.getFeedbackRecordings(enrichmentAccounts.value.listenBrainzUsername ?: error("no ListenBrainz account"))
    /** ListenBrainz loves, their waiting list and the day of the last catch-up, in listenbrainz-loves.json of the data folder. */
    private val listenBrainzLoveStore by lazy { app.renlevo.desktop.librarydoctor.LyricsFlagBinder.createFlagStore(AppDirectories.dataDir().resolve("listenbrainz-loves.json")) }
    val listenBrainzLoves by lazy {
        app.renlevo.android.api.enrich.ListenBrainzCatchUp(
            app.renlevo.android.api.enrich.PendingListenBrainzLoveStore({ listenBrainzLoveStore.getValue("pendingLoves") }, { listenBrainzLoveStore.setValue("pendingLoves", it ?: "[]") }),
            musicBrainz, { listenBrainzClient.submitRecordingFeedback(it) },
            syncReady = { apiState.value != null && !isOffline() && enrichmentAccounts.value.listenBrainzToken != null },
            loveEnabled = syncFavoritesWithListenBrainzRef(),
            lovedKeys = app.renlevo.android.api.enrich.JsonStringSetStore({ listenBrainzLoveStore.getValue("lovedKeys") }, { listenBrainzLoveStore.setValue("lovedKeys", it ?: "[]") }))
    }
    /** Each hour, once signed in, the loves that wait are sent again; once a day, with them, the favorite songs ListenBrainz does not hold as loved. */
    private fun followListenBrainzLoves() = app.renlevo.android.api.enrich.ListenBrainzCatchUp.launch(scope) {
        apiState.first { it != null }
        runCatching {
            listenBrainzLoves.runCatchUpWithPushDate(app.renlevo.android.api.enrich.SyncGate(listenBrainzLoveStore), ListenBrainzLovedCatchUpRef(this), StarredCatchUpRef(this))
                ?: listenBrainzLoves.retryPending()
        }.onFailure { println("[listenbrainz] catch-up did not run to the end: ${it.message}") }
    }
    fun listenBrainz() = listenBrainzClient
    /** Whether favorites go to Last.fm as loves and to ListenBrainz as loved feedback (Settings). */
    val syncFavoritesWithLastFm: Boolean get() = settingsStore.state.value.syncFavoritesWithLastFm
    val syncFavoritesWithListenBrainz: Boolean get() = settingsStore.state.value.syncFavoritesWithListenBrainz
    /** ListenBrainz for the linked account, at its instance. */
    val listenBrainzClient by lazy {
        ListenBrainzClient(httpClient, { enrichmentAccounts.value.listenBrainzToken }, { ListenBrainzInstance.normalizeOrDefault(enrichmentAccounts.value.listenBrainzInstance) })
    }
    fun toggleAlbumFavorite(album: Album) = toggleStar(albumStarsState, album.id, isAlbumFavorite(album), StarKind.ALBUM)
    fun toggleArtistFavorite(artist: Artist) = toggleStar(artistStarsState, artist.id, isArtistFavorite(artist), StarKind.ARTIST)

    /**
     * Shows the new star at once as pending, then sends it through [favoriteQueue]; one the server
     * can't take now stays pending and goes when it is back; one it refuses drops the pending value.
     */
    private fun toggleStar(state: MutableStateFlow<FavoriteIds>, id: String, starred: Boolean, kind: StarKind): Job {
        val wanted = !starred
        state.update { it.copy(pending = it.pending + (id to wanted)) }
        val favoriteKind = FavoriteKind.entries.first { it.starKind == kind }
        return scope.launch {
            val sent = favoriteQueue.setFavoriteStarred(wanted, favoriteKind, id, starSender)
            if (sent == app.renlevo.android.api.FavoriteSendState.QUEUED) return@launch
            if (sent == app.renlevo.android.api.FavoriteSendState.SENT) sentStars.update { it + (favoriteKind to (it[favoriteKind].orEmpty() + (id to wanted))) }
            else errorFlow.value = "The server refused the star."
            state.update { current ->
                val ids = if (sent == app.renlevo.android.api.FavoriteSendState.SENT) { if (wanted) current.ids + id else current.ids - id } else current.ids
                current.copy(ids = ids, pending = current.pending - id)
            }
        }
    }

    /** Rates a song from 0 (none) to 5; the rating shows at once and goes through [ratingQueue], kept while the server is away. */
    fun rate(id: String, rating: Int) {
        val value = rating.coerceIn(0, 5)
        ratingOverrides.update { it.withRating(value, id) }
        scope.launch { if (id in ratingQueue.rateAndFlush(value, id, ratingSender).dropped) errorFlow.value = "The server refused the rating." }
    }

    // ── Playback and the queue ──────────────────────────────────────────────────
    // The server's own requests tell whether it is reachable (ReachabilityMonitor); other origins' pass through.
    val httpClient: OkHttpClient = OkHttpClient.Builder().addInterceptor(app.renlevo.android.api.ReachabilityMonitor.interceptor).build()
    val okHttpClient: OkHttpClient get() = httpClient
    val player = PlayerController(
        scope,
        // In Offline Mode only a downloaded copy plays: nothing streams.
        streamUrlFor = { track ->
            // A song read from a Rockbox player's folder (RockboxTracks) plays from that file.
            if (track.id.startsWith("rbxlocal:")) java.nio.file.Path.of(track.id.removePrefix("rbxlocal:")).toUri().toString()
            else if (app.renlevo.android.api.Blocking.isBlocked()) downloads.localFile(track.id)?.toUri()?.toString()
                // A song not downloaded says so: a toast in the window, the status line in the terminal client.
                ?: null.also { "Offline Mode: ${track.title} is not downloaded.".let { events.tryEmit(it); Notices.post(it, Notices.NoticeKind.FAILED) } }
            else apiState.value?.getStreamUrl(track.id, streamParamsFor(track))
        },
        // A downloaded copy plays from disk instead of the server.
        urlResolver = { track, url -> downloads.localFile(track.id)?.toUri()?.toString() ?: url },
    )
    /** A stream's cap and format: the saved quality for the link's kind (an unknown reading counts as unmetered), and the song's own format. */
    private fun streamParamsFor(track: Track): app.renlevo.android.model.StreamParams {
        val lossless = app.renlevo.android.model.AudioClassifier.classify(track).isLossless
        val knownLossy = !lossless && !track.suffix.isNullOrBlank()
        val metered = meteredMonitor.state.value.let { it.known && !it.notMetered }
        return settingsStore.state.value.quality.resolveStream(if (metered) app.renlevo.android.model.NetworkKind.METERED else app.renlevo.android.model.NetworkKind.UNMETERED,
            app.renlevo.android.model.SourceSnapshot(track.bitRate, lossless, track.suffix, isKnownLossy = knownLossy), knownLossy, forPath = false)
    }
    val playerControls: PlayerController get() = player
    /** Where the playback settings go: the player. */
    val settingsSink: PlayerController get() = player
    fun playerController() = player
    fun playback() = player
    val playbackController: PlayerController get() = player
    /** The songs waiting in the player's queue. */
    val queueTracks: StateFlow<List<Track>> = player.state.map { it.queue }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    /** A station's song cover, while "Track artwork on radio" is on: the library's song of its now-playing artist and title, else Last.fm's. */
    private val radioCovers = app.renlevo.android.api.CoverLookup.create({ apiState.value }, { api, id -> api.getCoverArtUrl(id, 300) },
        { artist, title -> lastFmClient()?.fetchTrackInfo(artist, title)?.albumArtUrl })
    private val radioArtwork: app.renlevo.android.api.ArtworkLoader = app.renlevo.android.api.ArtworkLoader(scope, { settingsStore.state.value.radioTrackArtwork },
        { null }, { url -> player.setRadioTrackArtwork(url, radioArtwork.coverArtId) }, { radioCovers::resolveCover })
    init {
        scope.launch {
            var station: String? = null
            player.state.map { it.radio?.run { Triple(stationId ?: stationName, nowPlayingArtist, nowPlayingTrack) } }.distinctUntilChanged().collect { now ->
                if (now?.first != station) { station = now?.first; if (now == null) radioArtwork.disable() else radioArtwork.enable() }
                now?.let { radioArtwork.request(it.second, it.third.orEmpty()) }
            }
        }
    }

    /** The songs as this program shows them: with the user's metadata corrections. */
    fun prepareTracks(tracks: List<Track>): List<Track> = artistNameCorrections.applyTo(metadataCorrectionStore.applyTo(tracks))
        // A rating given here (rate) shows at once, before the server's songs are read again.
        .map { track -> ratingOverrides.value.ratingFor(track.id)?.let { track.copy(userRating = it) } ?: track }
    /** The songs a shuffle or mix may take: those no shuffle exclusion takes out. */
    fun filterPlayable(tracks: List<Track>): List<Track> = exclusionStore.currentState.filterTracks(tracks)
    fun applyTrackFilter(tracks: List<Track>): List<Track> = filterPlayable(tracks)

    /** Replaces the queue with [tracks] and plays from [index]. */
    fun playTracks(tracks: List<Track>, index: Int = 0) {
        if (tracks.isEmpty()) return
        serverCredentials = null
        player.startSession(tracks, index.coerceIn(0, tracks.lastIndex))
    }
    /** Plays [tracks] of the album or playlist [id] from [index] at [positionMs]; where it plays is kept as its resume point. */
    fun playCollection(id: String, kind: String, tracks: List<Track>, index: Int = 0, positionMs: Long = 0L) {
        if (tracks.isEmpty()) return
        serverCredentials = id to kind
        pinnedIds = tracks.map { it.id }.toSet()
        val at = index.coerceIn(0, tracks.lastIndex)
        if (positionMs > 0) player.restoreQueue(tracks, at, positionMs, paused = false) else player.startSession(tracks, at)
    }
    /** The album or playlist the queue was started from, its id and kind: `ResumePointSaver` keeps its resume point under that id. */
    @Volatile var serverCredentials: Pair<String, String>? = null
    /** Its songs: a point is kept while the queue begins with them. */
    @Volatile var pinnedIds: Set<String> = emptySet()
    val authState get() = app.renlevo.android.api.Blocking
    val settingsHolder get() = settingsStore
    /** The file of the downloaded song [trackId], if it is on disk (its waveform is read from it). */
    fun trackFilePath(trackId: String): java.nio.file.Path? = downloads.localFile(trackId)
    fun startPlayback(tracks: List<Track>) = playTracks(prepareTracks(tracks))
    fun playPlaylistFrom(tracks: List<Track>, index: Int) = playTracks(tracks, index)
    fun playPlaylistEntries(tracks: List<Track>) = playTracks(tracks)
    /** A song menu's Start Instant Mix: a queue around [track] (the model's QueueFiller: songs like it, its artist's top songs while they are few, then its genre's), played from it. */
    fun startInstantMix(track: Track) {
        val api = apiState.value ?: return
        scope.launch {
            playTracks(prepareTracks(app.renlevo.android.model.QueueFiller.fillQueue(track,
                trackLoader = { id, count -> api.getSimilarSongs(id, count) },
                artistLoader = { artist, count -> api.loadTopSongs(artist, count) },
                genreLoader = { genre, offset -> api.loadTracksByGenre(genre, songPageSize, offset, musicFolderIds()) })))
        }
    }
    /** Plays an album from its first track. */
    fun playAlbum(albumId: String) {
        scope.launch { loadAlbum(albumId)?.let { playCollection(albumId, "album", prepareTracks(it.second)) } }
    }
    /** The window's toasts (ToastHost): what a queue action just added. */
    val toasts = app.renlevo.desktop.scenes.Notifier()
        .also { toasts -> scope.launch { Notices.notices.collect { toasts.show(it.text, if (it.kind in Notices.failures) Icons.Filled.Warning else Icons.Filled.CheckCircle) } } }
    /** Adds [tracks] after the playing track. */
    fun queueNext(tracks: List<Track>) = NextQueueAdapter(player, toasts)(tracks)
    /** Adds [tracks] at the end of the queue. */
    fun queueList(tracks: List<Track>) = LastQueueAdapter(player, toasts)(tracks)
    fun enqueueTracks(tracks: List<Track>) = queueList(tracks)
    /** Quick Play's Favorites: the playable favorites make the queue, shuffled. */
    fun queueTracks(tracks: List<Track>) = playTracks(prepareTracks(filterPlayable(tracks).shuffled()))
    internal fun queueSession(): app.renlevo.android.model.PagedTrackLoader.Session = QueueAdapter(this)

    val playFromPlaylistTrack = MutableStateFlow<Track?>(null)
    /** Asks where in which playlist to start playing [track]. */
    fun requestPlayFromPlaylist(track: Track) { playFromPlaylistTrack.value = track }
    fun dismissPlayFromPlaylist() { playFromPlaylistTrack.value = null }
    /** Reads which playlists hold the song [songId], handing on each step of the read. */
    suspend fun loadPlaylistPlaces(songId: String, onUpdate: (app.renlevo.android.api.PlaylistPlacesRead) -> Unit) {
        val api = currentApi ?: return onUpdate(app.renlevo.android.api.PlaylistPlacesRead(app.renlevo.android.model.PlaylistPlaces(hasRead = true, listFailed = true)))
        app.renlevo.android.api.PlaylistSync.syncPlaylists(songId, false, { api.fetchPlaylists() }, { api.fetchPlaylistDetails(it) }) {
            onUpdate(app.renlevo.android.api.PlaylistPlacesRead(it.summary, it.entriesByPlaylistId))
        }
    }

    /** Song previews: a song plays on a second deck while the queue waits, paused (the song menu's Preview). */
    val songPreviewer by lazy { app.renlevo.desktop.player.SongPreviewer(player) { track -> downloads.localFile(track.id)?.toUri()?.toString() } }
    /** Starts a preview of [track], or stops the one that plays. */
    fun toggleSongPreview(track: Track) = songPreviewer.updateTrack(track)
    /** Keeps [track] from scrobbling, or lets it scrobble again ([ScrobbleExclusionToggle]). */
    fun toggleScrobbleExclusion(track: Track) {
        val rule = app.renlevo.android.model.ExclusionRule(app.renlevo.android.model.ExclusionKind.SCROBBLE, app.renlevo.android.model.ExclusionScope.TRACK, track.id, track.title)
        scope.launch { ScrobbleExclusionToggle(this@AppController, track, rule).runSuspend() }
    }
    /** Whether [track] can be previewed: a song of the signed-in server. */
    fun offersSongPreview(track: Track): Boolean = apiState.value != null && !app.renlevo.android.model.isRadioTrack(track)
    private fun offerSongPreviews() {
        app.renlevo.desktop.scenes.PreviewMenuAction.onPreview = SongPreviewToggle(this)
        app.renlevo.desktop.scenes.PreviewMenuAction.isPreviewable = OffersSongPreviewPredicate(this)
        app.renlevo.desktop.scenes.PreviewMenuAction.currentPreviewId = { songPreviewer.sessionState }
    }

    // ── Song paths ──────────────────────────────────────────────────────────────
    /** The song path being planned, with the song it starts from; its sheet (SongPathHost) shows while one is set. */
    val songPath = MutableStateFlow<Pair<Track, app.renlevo.android.model.RoutePlanner>?>(null)
    /** Whether the song menu offers Song Path to… for the song [trackId]: a server that finds sonic paths is signed in. */
    fun offersSongPath(trackId: String): Boolean = app.renlevo.android.api.SongPathHelper.isAvailable(trackId, apiState.value, forced = true)
    /** Whether the song menu offers Song Path to Here for the song [trackId]: from the song that plays to that one. */
    fun offersSongPathToHere(trackId: String): Boolean = player.state.value.currentTrack?.let {
        app.renlevo.android.api.SongPathHelper.isAvailableFor(it.id, trackId, false, apiState.value, forced = true)
    } == true
    /** A path from the song that plays to [track]. */
    fun songPathToHereSeed(track: Track): app.renlevo.android.model.SongPathSeed =
        app.renlevo.android.model.SongPathSeed(player.state.value.currentTrack ?: track, track, settingsStore.state.value.playback.songPathStops, startIsPlayingSong = true)
    /** Plans a path from [track]; the sheet asks for the song it ends on. */
    fun requestSongPath(track: Track) = requestSongPathSeed(app.renlevo.android.model.PlaybackTransition.create(track, settingsStore.state.value.playback.songPathStops))
    /** Plans the path of [seed], and looks for it at once where it has an end. */
    fun requestSongPathSeed(seed: app.renlevo.android.model.SongPathSeed) {
        val planner = app.renlevo.android.api.SongPathHelper.createQueueFrom(seed, { apiState.value }) { name, path ->
            (apiState.value ?: error("Not signed in")).createPlaylist(name, path.map { it.id }) ?: error("The playlist was not made")
            refreshPlaylists()
        }
        songPath.value = seed.start to planner
        if (seed.hasDestination()) scope.launch { planner.search() }
    }
    fun closeSongPath() { songPath.value = null }
    private fun offerSongPaths() {
        app.renlevo.desktop.scenes.PlaylistMenuFactory.isPathVisible = OffersSongPathPredicate(this)
        app.renlevo.desktop.scenes.PlaylistMenuFactory.isHereVisible = OffersSongPathToHerePredicate(this)
        app.renlevo.desktop.scenes.PlaylistMenuFactory.onTrackPath = SongPathRequest(this)
        app.renlevo.desktop.scenes.PlaylistMenuFactory.trackResolver = SongPathToHereSeed(this)
        app.renlevo.desktop.scenes.PlaylistMenuFactory.onResolved = SongPathSeedRequest(this)
        // Whether the server finds sonic paths is asked once signed in.
        scope.launch { apiState.collect { api -> runCatching { app.renlevo.android.api.SongPathHelper.refreshSonicSimilarity(api) } } }
    }

    /** The playback speed of the settings, which the player follows. */
    fun setPlaybackSpeed(setting: PlaybackSpeedSetting) { scope.launch { settingsStore.update { it.copy(playback = it.playback.copy(playbackSpeed = setting.speed, keepPitch = setting.keepPitch)) } } }
    fun playbackSpeedNote(): String = "Applies to every track until you change it."

    // ── The audio path ──────────────────────────────────────────────────────────
    /** The output device the sound server reports (pactl); null where none answers. */
    val outputState = MutableStateFlow<app.renlevo.android.model.AudioPathInputs.OutputFacts?>(null)
    fun loadOutputFacts() = app.renlevo.desktop.player.PulseSinkFinder.findDevice(null)
    /** What the player knows of the playing song's path: its source, file, ReplayGain, equalizer, crossfade, speed, volume and output. */
    val qualityProfile get() = player.state.value.let { p -> settingsStore.state.value.let { s ->
        app.renlevo.desktop.player.PlaybackStateMapper.buildState(app.renlevo.desktop.player.PlaybackStateMapper.Facts(p.currentTrack, p.queue, p.index,
            player.currentTrackUrl, p.currentTrack?.let { downloads.localFile(it.id) }, null, p.radio != null, p.repeatMode == app.renlevo.android.model.RepeatMode.ONE,
            s.playback.directPlayback, s.replayGain, s.equalizer, s.equalizerPresets, s.crossfade, p.playbackSpeed, player.volume.value, player.isRemotePlayback(), outputState.value)) } }
    /** The audio path panel's sources and actions (the bar's quality badge opens it). */
    val badgeStateHolder = app.renlevo.desktop.scenes.BadgeStateHolder({ qualityProfile },
        kotlinx.coroutines.flow.merge(player.state, player.volume, settingsStore.state, outputState.map { it ?: Unit }), { player.state.value.currentTrack?.id },
        { scope.launch(Dispatchers.IO) { outputState.value = loadOutputFacts() } },
        { on -> scope.launch { settingsStore.update { it.copy(playback = it.playback.copy(directPlayback = on)) } } },
        { settingsStore.state.value.qualityBadgeStyle }, { style -> scope.launch { settingsStore.update { it.copy(qualityBadgeStyle = style) } } })

    // ── Sleep timer ─────────────────────────────────────────────────────────────
    val sleepTimerActive = MutableStateFlow(false)
    val sleepTimerEndsAt = MutableStateFlow<Long?>(null)
    val sleepDeadline: StateFlow<Long?> get() = sleepTimerEndsAt
    val sleepingAtEndOfTrack = MutableStateFlow(false)
    init { player.sleepAtTrackEnd = { sleepingAtEndOfTrack.value } }
    private var sleepJob: Job? = null

    /** Pauses playback after [minutes]. */
    fun startSleepTimer(minutes: Int) {
        cancelSleepTimer()
        sleepTimerActive.value = true
        sleepTimerEndsAt.value = System.currentTimeMillis() + minutes * 60_000L
        sleepJob = scope.launch { SleepTimerCountdown(minutes, this@AppController).runSleepTimer(this) }
    }

    /** Pauses playback when the playing track ends. */
    fun startSleepTimerEndOfTrack() {
        cancelSleepTimer()
        val playing = player.state.value.currentTrack ?: return
        sleepTimerActive.value = true
        sleepingAtEndOfTrack.value = true
        sleepJob = scope.launch {
            // A pause on the way does not end the timer: it waits for the track itself to end, and
            // pauses the next one once it has started (a pause while it loads would be lost).
            player.state.first { (it.currentTrack?.id != playing.id && it.isPlaying) || it.reachedEndOfQueue }
            player.pausePlayback()
            sleepTimerActive.value = false
            sleepingAtEndOfTrack.value = false
        }
    }
    fun sleepAfterCurrentTrack() = startSleepTimerEndOfTrack()

    fun cancelSleepTimer() {
        sleepJob?.cancel()
        sleepJob = null
        sleepTimerActive.value = false
        sleepTimerEndsAt.value = null
        sleepingAtEndOfTrack.value = false
    }

    // ── Navigation ──────────────────────────────────────────────────────────────
    val destination = MutableStateFlow(NavDestination.HOME)
    private val backStack = ArrayDeque<NavDestination>()
    fun navigate(target: NavDestination, clear: Boolean = false) {
        if (clear) backStack.clear() else backStack.addLast(destination.value)
        destination.value = target
    }
    fun navigateBack(): Boolean {
        destination.value = backStack.removeLastOrNull() ?: return false
        return true
    }
    private val hiddenDestinations = MutableStateFlow<Set<NavDestination>>(emptySet())
    fun setDestinationVisible(target: NavDestination, visible: Boolean) =
        hiddenDestinations.update { if (visible) it - target else it + target }
    private val syncedDestinations = MutableStateFlow<Set<NavDestination>>(emptySet())
    fun setSynced(target: NavDestination, synced: Boolean) =
        syncedDestinations.update { if (synced) it + target else it - target }

    // ── Servers in the book ─────────────────────────────────────────────────────
    val addServerOpen = MutableStateFlow(false)
    val addAccountOpen = MutableStateFlow(false)
    fun openAddServer() { addServerOpen.value = true }
    fun closeAddServer() { addServerOpen.value = false }
    fun openAddAccount() { addAccountOpen.value = true }
    fun closeAddAccount() { addAccountOpen.value = false }
    val switchError = MutableStateFlow<String?>(null)
    fun clearSwitchError() { switchError.value = null }
    fun clearPending() { pairingHint.value = null }


    // ── Remote commands: renlevo:// links from the command line and D-Bus ───────
    /** Answers one request, a renlevo:// link, with one RemoteReply JSON line. */
    suspend fun handleRemoteRequest(request: String): String {
        val action = DeepLinkAction.parse(request)
            ?: return RemoteReply(RemoteReply.ReplyStatus.NOT_FOUND, "unknown", "Not a RenleVo command: $request").toJson()
        return fetchReplyFor(action).toJson()
    }

    /** Runs [link], a command the program was started with, once signed in, and hands its reply to [onReply]. */
    suspend fun handleDeepLink(link: DeepLinkAction, onReply: (RemoteReply) -> Unit) {
        apiState.first { it != null }
        onReply(fetchReplyFor(link))
    }

    fun openDeepLink(link: DeepLinkAction, onReply: (RemoteReply) -> Unit) {
        scope.launch { handleDeepLink(link, onReply) }
    }

    /** Applies a renlevo://settings link. */
    suspend fun fetchRemoteReply(link: String): RemoteReply {
        val parsed = app.renlevo.android.model.SettingsLinkCodec.parseLink(link)
        if (parsed is app.renlevo.android.model.SettingsParseResult.Refused)
            return RemoteReply(RemoteReply.ReplyStatus.NOT_FOUND, "settings-link", "Not a settings link RenleVo can read: ${parsed.error}.")
        settingsLinks.loadDetail(link)
        return RemoteReply(RemoteReply.ReplyStatus.OK, "settings-link", "Apply these settings? Review them in the window.", name = link)
    }

    /** Runs one command against the library and the player. */
    suspend fun fetchReplyFor(action: DeepLinkAction): RemoteReply {
        if (action is DeepLinkAction.OpenSettingsLink) return fetchRemoteReply(action.link)
        if (action is DeepLinkAction.SetOfflineMode) {
            val saved = runCatching { settingsStore.update { it.copy(offlineOnly = action.enabled) } }.getOrDefault(false)
            return if (saved) RemoteReply(RemoteReply.ReplyStatus.OK, action.type, "Offline Mode is ${if (action.enabled) "on" else "off"}.")
            else RemoteReply(RemoteReply.ReplyStatus.UNAVAILABLE, action.type, "Offline Mode not saved: the settings file could not be written.")
        }
        if (action is DeepLinkAction.ToggleFavorite) {
            val track = player.state.value.currentTrack
                ?: return RemoteReply(RemoteReply.ReplyStatus.NOT_FOUND, action.type, "Nothing is playing.")
            val now = !isTrackFavorite(track)
            toggleTrackFavorite(track).join()
            return RemoteReply(RemoteReply.ReplyStatus.OK, action.type, if (now) "Added to favorites." else "Removed from favorites.",
                trackId = track.id, title = track.title, artist = track.artist, favorite = isTrackFavorite(track))
        }
        val api = apiState.value
            ?: return RemoteReply(RemoteReply.ReplyStatus.UNAVAILABLE, action.type, "Not signed in to a server.")
        return runCatching {
            when (action) {
                is DeepLinkAction.PlayArtist -> {
                    val found = ArtistSearch(api, this@AppController).searchArtists(action.name)
                    val artist = pickByName(found.map { it to it.name }, action.name)
                        ?: return ambiguousOrMissing(action.type, "artist", action.name, found.map { it.name })
                    val tracks = loadArtistNewestFirst(artist.id).let { if (action.shuffle) it.shuffled() else it }
                    playTracks(prepareTracks(tracks))
                    RemoteReply(RemoteReply.ReplyStatus.OK, action.type, "Playing ${artist.name}.", name = artist.name, tracks = tracks.size)
                }
                is DeepLinkAction.PlayPlaylist -> {
                    val found = api.fetchPlaylists().filter { it.name.contains(action.name, ignoreCase = true) }
                    val playlist = pickByName(found.map { it to it.name }, action.name)
                        ?: return ambiguousOrMissing(action.type, "playlist", action.name, found.map { it.name })
                    val tracks = fetchPlaylistTracks(playlist.id).let { if (action.shuffle) it.shuffled() else it }
                    playTracks(prepareTracks(tracks))
                    RemoteReply(RemoteReply.ReplyStatus.OK, action.type, "Playing ${playlist.name}.", name = playlist.name, tracks = tracks.size)
                }
                is DeepLinkAction.Search -> {
                    val results = searchLibrary(api, action.query)
                    searchResults.value = results
                    showSearch(action.query)
                    val code = if (results.tracks.isEmpty() && results.albums.isEmpty() && results.artists.isEmpty()) RemoteReply.ReplyStatus.NOT_FOUND else RemoteReply.ReplyStatus.OK
                    RemoteReply(code, action.type, "${results.artists.size} artists, ${results.albums.size} albums, ${results.tracks.size} songs.",
                        name = action.query, tracks = results.tracks.size, candidates = results.tracks.take(10).map { "${it.artist.orEmpty()} - ${it.title}" })
                }
                else -> RemoteReply(RemoteReply.ReplyStatus.NOT_FOUND, action.type, "Unknown command.")
            }
        }.getOrElse { RemoteReply(RemoteReply.ReplyStatus.UNAVAILABLE, action.type, it.message ?: "The server did not answer.") }
    }

    /** The one entry named exactly [name] (ignoring case), else the only entry there is. */
    private fun <T> pickByName(entries: List<Pair<T, String>>, name: String): T? =
        entries.filter { it.second.equals(name, ignoreCase = true) }.singleOrNull()?.first
            ?: entries.singleOrNull()?.first

    private fun ambiguousOrMissing(type: String, what: String, name: String, names: List<String>): RemoteReply =
        if (names.isEmpty()) RemoteReply(RemoteReply.ReplyStatus.NOT_FOUND, type, "No $what matches \"$name\".", name = name)
        else RemoteReply(RemoteReply.ReplyStatus.AMBIGUOUS, type, "More than one $what matches \"$name\".", name = name, candidates = names)

    /** In Offline Mode (or with the server out of reach), the songs and albums of the songs at hand that match [input] (SearchPairLoader). */
    suspend fun searchOffline(input: String): SearchResults {
        val query = LibraryQuery.parse(input)
        val (tracks, albums) = kotlinx.coroutines.coroutineScope { SearchPairLoader(app.renlevo.android.model.LibraryRepository, songs.value, query.displayText).runWith(this) }
        return query.applyTo(SearchResults(albums = albums, tracks = tracks))
    }
    /** The songs a search of [query] finds (LoadTracksLambda), in Offline Mode among the downloads; null while not signed in. */
    suspend fun loadTracksFor(query: String): List<Track>? {
        val api = apiState.value ?: return null
        return (if (isOffline()) searchOffline(query) else searchLibrary(api, query)).tracks
    }
    /** Searches the server for the free text of [input] and keeps what its field filters allow. */
    suspend fun searchLibrary(api: SubsonicApi, input: String): SearchResults {
        val query = LibraryQuery.parse(input)
        val results = api.search(query.displayText, musicFolderIds = musicFolderIds())
        return query.applyTo(results)
    }

    // ── The saved queue: kept across a restart ──────────────────────────────────
    val queueFile = SavedQueueFile(AppDirectories.stateDir().resolve("queue.json").toFile())
    fun canSaveQueue(): Boolean = player.state.value.queue.isNotEmpty()
    fun savedQueueDefaultName(): String =
        player.state.value.currentTrack?.let { "Queue: ${it.title}" } ?: "Saved queue"
    /** Saves the queue whenever it changes, and puts the saved queue back once signed in. */
    private fun keepQueue() {
        // Saved at each change of the queue, the song, the repeat mode or play and pause, every 5 s while playing, and at the quit (setActive).
        scope.launch { player.state.map { listOf(it.queue, it.index, it.repeatMode, it.isPlaying, it.positionMs / 5_000) }.distinctUntilChanged().collect(QueueSaveCollector(this@AppController, scope)) }
        // The album's or playlist's resume point, at the same beats.
        scope.launch { player.state.distinctUntilChanged { a, b -> a.index == b.index && a.isPlaying == b.isPlaying && a.positionMs / 5_000 == b.positionMs / 5_000 && a.queue == b.queue }.collect(ResumePointSaver(this@AppController, scope)) }
    }
    // ── Random Album Radio ──────────────────────────────────────────────────────
    /** While on (the Random Album card's menu), a random album of the signed-in server follows whenever the queue runs out. */
    val randomAlbumRadio: app.renlevo.desktop.player.RandomAlbumRadio = app.renlevo.desktop.player.RandomAlbumRadio(scope,
        fetchRandomAlbums = { apiState.value?.let { fetchAlbumsSorted(it, AlbumSortType.RANDOM, 0, 10) }.orEmpty() },
        fetchTracks = { id -> apiState.value?.let { prepareTracks(filterPlayable(it.getAlbumWithSongs(id).second)) }.orEmpty() },
        // The first album plays at once; the next ones join the end of the queue.
        playAlbum = { tracks -> if (!randomAlbumRadio.activeFlow.value) playTracks(tracks) else player.enqueue(tracks, true) },
        remainingCount = { player.playlist.remainingCount },
        queueIsEmpty = { player.state.value.queue.isEmpty() },
        accountProvider = { activeServerId() },
    )

    // ── Play the Artist's Next Album ────────────────────────────────────────────
    /** Changes of the queue other than the prefetcher's own appends; a change drops what it appended. */
    private var queueVersion = 0
    private var appendedQueue: List<String>? = null
    val albumPrefetcher = app.renlevo.desktop.player.AlbumPrefetcher(scope,
        isEnabled = { settingsStore.state.value.continueWithNextAlbum },
        stateProvider = { player.state.value },
        versionProvider = { queueVersion },
        trackPredicate = { true },
        albumLoader = { id -> apiState.value?.getAlbumWithSongs(id)?.let { app.renlevo.android.model.AlbumWithTracks(it.first, prepareTracks(it.second)) } },
        artistLoader = { id -> apiState.value?.getArtistWithAlbums(id)?.let { app.renlevo.android.model.ArtistWithAlbums(it.first, it.second) } },
        queueConsumer = { tracks -> appendedQueue = player.state.value.queue.map { it.id } + tracks.map { it.id }; player.enqueue(tracks, false) },
    )
    /** At each song, the album that follows the playing one in its artist's discography is queued, where that setting is on. */
    private fun continueWithNextAlbum() {
        var queue = emptyList<String>()
        scope.launch { player.state.map { it.queue.map { t -> t.id } to it.currentTrack?.id }.distinctUntilChanged().collect { (ids, playing) ->
            if (ids != queue && ids != appendedQueue) queueVersion++
            queue = ids
            if (playing != null) albumPrefetcher.prefetchNext()
            randomAlbumRadio.refillIfNeeded()
        } }
    }
    /** The volume of the last run comes back, and each change of it is saved (outputVolume). */
    private fun keepVolume() {
        player.setVolume(settingsStore.state.value.outputVolume)
        scope.launch { player.volume.collectLatest { v -> kotlinx.coroutines.delay(300); if (v != settingsStore.state.value.outputVolume) settingsStore.update { it.copy(outputVolume = v) } } }
    }

    // ── Album list sort and filter ──────────────────────────────────────────────
    val albumsFilter = MutableStateFlow(AlbumListFilter())
    fun setAlbumsFilter(filter: AlbumListFilter) { albumsFilter.value = filter }
    val albumsSort = MutableStateFlow(AlbumSortType.ALPHABETICAL_BY_NAME)
    fun setAlbumsSort(sort: AlbumSortType) {
        albumsSort.value = sort
        if (albumsBySort.value[sort] == null) loadMoreAlbums(sort)
    }
    /** A sort of the model's `AlbumSort` list (`SetAlbumsSortRef`) is its `sortType`. */
    fun setAlbumsSort(sort: app.renlevo.android.model.AlbumSort) = setAlbumsSort(sort.sortType)

    // ── Home pins and quick play ────────────────────────────────────────────────
    val homePins = MutableStateFlow<List<HomePin>>(emptyList())
    fun pinToHome(pin: HomePin, navKey: String) = homePins.update { pins -> pins.filterNot { it.itemId == pin.itemId } + pin }.also { saveHomePins() }
    fun unpinFromHome(kind: HomePin.Kind, id: String) = homePins.update { pins -> pins.filterNot { it.kind == kind && it.itemId == id } }.also { saveHomePins() }
    /** The pins are kept in the settings, under the signed-in server and user. */
    private fun homePinKey() = serverConfig.value?.let { app.renlevo.android.model.HomePinUtils.pinKey(it.baseUrl, it.username) }
    fun loadHomePins() {
        homePins.value = app.renlevo.android.model.HomePinUtils.decodePins(homePinKey()?.let { settingsStore.state.value.homePins[it] })
        quickPlayExtras.value = app.renlevo.android.model.QuickPlayExtras.fromJson(quickPlayKey()?.let { settingsStore.state.value.quickPlayExtras[it] })
        customHomeRows.value = app.renlevo.android.model.CustomHomeRowUtils.decodeRows(customRowsKey()?.let { settingsStore.state.value.customHomeRows[it] })
    }
    /** Home's rows of playlists (My Playlist Rows), kept in the settings under the signed-in server and user, as the pins are (loaded with them). */
    val customHomeRows = MutableStateFlow<List<app.renlevo.android.model.CustomHomeRow>>(emptyList())
    private fun customRowsKey() = serverConfig.value?.let { app.renlevo.android.model.CustomHomeRowUtils.buildRowId(it.baseUrl, it.username) }
    suspend fun saveHomeRows(rows: List<app.renlevo.android.model.CustomHomeRow>) {
        customHomeRows.value = rows
        val key = customRowsKey() ?: return
        settingsStore.update { it.copy(customHomeRows = it.customHomeRows + (key to app.renlevo.android.model.CustomHomeRowUtils.encodeRows(rows))) }
    }
    private fun saveHomePins() {
        val key = homePinKey() ?: return
        val raw = app.renlevo.android.model.HomePinUtils.encodePins(homePins.value)
        scope.launch { settingsStore.update { it.copy(homePins = it.homePins + (key to raw)) } }
    }
    /** Quick Play's own tiles, kept in the settings under the signed-in server and user, as the pins are (loaded with them). */
    val quickPlayExtras = MutableStateFlow<List<QuickPlayExtra>>(emptyList())
    private fun quickPlayKey() = serverConfig.value?.let { app.renlevo.android.model.QuickPlayExtras.buildExtraKey(it.baseUrl, it.username) }
    fun setQuickPlayExtras(list: List<QuickPlayExtra>) {
        quickPlayExtras.value = list
        val key = quickPlayKey() ?: return
        scope.launch { settingsStore.update { it.copy(quickPlayExtras = it.quickPlayExtras + (key to app.renlevo.android.model.QuickPlayExtras.toJson(list))) } }
    }
    val quickPlayEditorOpen = MutableStateFlow(false)
    fun closeQuickPlayEditor() { quickPlayEditorOpen.value = false }
    /** What a quick-play button of [kind] may play: the genres with songs, radio stations, playlists or artists of the server, by name. */
    suspend fun quickPlayChoices(kind: QuickPlayExtra.Kind): List<QuickPlayExtra> {
        val api = apiState.value ?: return emptyList()
        return when (kind) {
            QuickPlayExtra.Kind.GENRE -> api.loadGenres().filter { (it.songCount ?: 1) > 0 }.map { QuickPlayExtra(kind, it.name, it.name) }
            QuickPlayExtra.Kind.RADIO_STATION -> api.getInternetRadioStations().map { QuickPlayExtra(kind, it.id, it.name) }
            QuickPlayExtra.Kind.PLAYLIST -> api.fetchPlaylists().map { QuickPlayExtra(kind, it.id, it.name) }
            QuickPlayExtra.Kind.ARTIST -> api.getArtists(selectedFolderIds = musicFolderIds()).map { QuickPlayExtra(kind, it.id, it.name) }
        }.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
    }
    /** Plays a Quick Play tile (QuickPlayStarter): a genre's random songs, a station, a playlist, or an artist's songs queued. */
    fun playQuickPlayExtra(extra: QuickPlayExtra) {
        val api = apiState.value ?: return
        scope.launch { QuickPlayStarter(extra, api, this@AppController)(this) }
    }
    /** Plays an internet radio [station]. */
    fun playRadioStation(station: RadioStation) = player.playRadio(app.renlevo.desktop.player.RadioPlayback(station.name, stationId = station.id), station.streamUrl)

    // ── Shuffle mixes ───────────────────────────────────────────────────────────
    val shufflePage = MutableStateFlow<ShufflePage<Track>?>(null)
    fun shufflePage() = shufflePage
    fun shufflePageState() = shufflePage
    val shuffleMixChoicesShown = MutableStateFlow(false)
    fun showNextShuffleMixChoices() { shuffleMixChoicesShown.value = true }
    fun dismissShuffleMixChoices() { shuffleMixChoicesShown.value = false }
    /** Plays a Shuffle Mix (PlayModeStarter): 100 random songs, less what shuffle exclusions take out. */
    fun justPlayShuffleMix() {
        dismissShuffleMixChoices()
        scope.launch { PlayModeStarter(app.renlevo.desktop.scenes.PlayMode.SHUFFLE_MIX, this@AppController, app.renlevo.android.model.TrackShuffler).runSuspend() }
    }
    /** The settings as PlayModeStarter reads them: the Shuffle Mix opens its page to choose the first song when that setting is on. */
    fun prefs() = MixPrefs { settingsStore.state.value.playback.shuffleMixChoosesFirstSong }
    class MixPrefs(private val chooseFirst: () -> Boolean) { fun options() = this; fun mix() = this; fun enabled() = chooseFirst() }
    fun shuffleState() = exclusionStore
    internal fun favoriteSource() = StarredRef(this)
    fun playShuffleMixChoice(kind: Int) = justPlayShuffleMix()

    // ── Small flags the window reads ────────────────────────────────────────────
    val discoveryFlag = AtomicBoolean(false)
    val playbackFlag = AtomicBoolean(false)
    val scrobbleEnabled = MutableStateFlow(true)
    // Casting to a speaker on the network (UPnP/DLNA), and the server's jukebox: the queue plays there.
    val castManager = CastManager(scope, this, streamUrlFor = { track -> apiState.value?.getStreamUrl(track.id, Bitrate.ORIGINAL) })
    /** Where the queue plays, for the cast lambdas: a speaker, or this computer (no device). */
    class PlaybackState(val device: CastDevice?) {
        companion object {
            fun device(state: PlaybackState): CastDevice = state.device ?: error("playing on this computer")
            fun isLocal(state: PlaybackState): Boolean = state.device == null
        }
    }
    fun startOn(device: CastDevice, now: Long) = castManager.startOn(device, now)
    fun castClock() = castManager.clock
    fun playbackService() = castManager
    fun tryAdvance(device: CastDevice, target: Track, index: Int) = castManager.tryAdvance(device, target, index)
    fun tryAdvanceRadio(device: CastDevice, box: app.renlevo.desktop.player.RadioPlayback, remote: String, index: Int) = castManager.tryAdvanceRadio(device, box, remote, index)
    fun setPlaybackEnded(ended: Boolean) = player.setPlaybackEnded(ended)
    /** The view model's searches, with their busy mark ([setBusy]). */
    fun artistSearcher(): AppController = this
    fun playbackCoordinator() = player
    fun deviceLabel(device: CastDevice): String = device.name
    /** The cast status line under the output picker. */
    fun setStatus(text: String) { castManager.error.value = text }
    /** A radio station that plays stops ([PlayerStopCheckAction]). */
    fun stopRadioPlayback() = player.stopRadio()
    fun castTo(device: CastDevice) { jukebox.stop(send = jukebox.hasSource); castManager.connect(device) }
    fun connectCastDevice(device: CastDevice) = castTo(device)
    val castError: MutableStateFlow<String?> get() = castManager.error
    fun clearCastError() { castError.value = null }
    val jukebox = PlaybackController(scope, player, { apiState.value }, { player.state.value.queue to player.state.value.index }, {})
    /** Hands the queue to the server's jukebox from the playing track, or takes it back. */
    fun toggleJukebox() {
        if (jukebox.hasSource) return jukebox.stop(send = true)
        val track = player.state.value.currentTrack ?: return
        castManager.disconnect()
        scope.launch { if (!jukebox.play(track.id)) errorFlow.value = "The server's jukebox did not answer." }
    }
    /** The output picker's This Computer: the speaker or the server's jukebox hands the queue back. */
    fun playHere() {
        castManager.disconnect()
        if (jukebox.hasSource) toggleJukebox()
    }
    val carryOverShown = MutableStateFlow(false)
    fun dismissCarryOver() { carryOverShown.value = false }
    val pendingText = MutableStateFlow("")
    fun applyText(text: String) { setSearchText(text); applySearch() }
    fun onExternalActivation() { healthMonitor.requestProbe() }
    fun handleConnectionLost() { healthMonitor.requestProbeNow() }
    fun releaseSubscriptions() = Unit
    private val flagEnabled = MutableStateFlow(false)
    fun setFlagEnabled(value: Boolean) { flagEnabled.value = value }
    // The desktop's search (GNOME Shell search provider) finds the library's albums and artists while Desktop Search is on.
    private var searchProvider: DesktopSearchProvider? = null
    fun applyDesktopSearch(enabled: Boolean) {
        if (!enabled) searchProvider?.stop()
        if (!enabled) searchProvider = null
        if (!enabled || searchProvider != null) return
        searchProvider = DesktopSearchProvider(
            SearchIndexEntriesRef(this),
            onActivate = { _, id -> searchIndexEntries().firstOrNull { it.id == id }?.let { showSearch(it.title) } },
            onLaunch = ::showSearch,
        ).takeIf { it.start() }
    }
    /** The entries the desktop's search looks through: downloaded albums, or the whole library's albums and artists. */
    fun searchIndexEntries(): List<SearchIndexBuilder.SearchEntry> {
        val albums = albumsBySort.value.values.flatten().distinctBy { it.id }
        if (settingsStore.state.value.desktopSearchScope == SearchIndexBuilder.LibraryScope.WHOLE_LIBRARY) {
            return SearchIndexBuilder.buildAlbumEntries(albums) + SearchIndexBuilder.buildArtistEntries(artists.value)
        }
        val downloaded = downloads.records.value.mapNotNull { it.albumId }.toSet()
        return SearchIndexBuilder.buildAlbumEntries(albums.filter { it.id in downloaded })
    }
    private fun showSearch(text: String) {
        pendingSearchQuery.value = text
        navigate(NavDestination.SEARCH)
    }

    // ── Downloads ───────────────────────────────────────────────────────────────
    val downloadRecords get() = downloads.records
    /** The offline library: the whole server library kept in the downloads. */
    /** The playlists mirrored offline ([syncMirroredPlaylists]), and their ids as the page shows them. */
    val mirrorLedger by lazy { app.renlevo.desktop.data.MirrorLedgerStore(serverIdProvider = { activeServerId() }) }
    val playlistMirror by lazy { app.renlevo.desktop.data.MirrorSync(mirrorLedger, serverConfigState, scope) }
    val mirrorPass = kotlinx.coroutines.sync.Mutex()
    val libraryMirror by lazy { app.renlevo.desktop.data.LibraryMirror({ currentApi }, downloads, app.renlevo.desktop.data.MirrorLedgerStore(serverIdProvider = { activeServerId() }), settingsStore, scope) }
    suspend fun refreshDownloads() = downloads.loadRecords()

    // ── Files that another program reads ────────────────────────────────────────
    val primaryFile: File get() = AppDirectories.stateDir().resolve("now-playing-path").toFile()
    val secondaryFile: File get() = AppDirectories.stateDir().resolve("now-playing-cover").toFile()

    // ── Servers ─────────────────────────────────────────────────────────────────
    /** Adds a server from the form; [report] hears how it went. */
    fun addNewServer(pairing: PairingFormState, report: (ReportLabel) -> Unit) {
        scope.launch {
            PairingFormConnect(pairing, this@AppController).invoke(this)
            val error = errorFlow.value
            report(if (error == null) ReportLabel("Added ${pairing.serverUrl}", null) else ReportLabel("Not added", error))
        }
    }
    /** Another account on a saved server: signs in with the saved server's address as [user]. */
    suspend fun addAccount(server: String, user: String): Result<ServerConfig> = runCatching {
        val saved = serverStore.loadServers().first { it.id == server || it.config.baseUrl == server }
        saved.config.copy(username = user).also { serverStore.upsertServer(it) }
    }
    /** True when [url] answers as a music server. */
    suspend fun checkServerReachable(url: String): Boolean =
        runCatching { createApi(ServerConfig(baseUrl = url, username = "", password = "")).ping() }.isSuccess
    suspend fun saveCredentials(url: String, username: String, password: String) {
        val config = ServerConfig(baseUrl = url, username = username, password = password)
        runCatching { serverStore.upsertServer(config) }
    }

    // ── Home shelves of songs ───────────────────────────────────────────────────
    private val discoverState = MutableStateFlow<List<Track>>(emptyList())
    private val replayState = MutableStateFlow<List<Track>>(emptyList())
    private val onThisDayState = MutableStateFlow<List<Track>>(emptyList())
    private val yourMixesState = MutableStateFlow<List<Track>>(emptyList())
    private val fromLastFmState = MutableStateFlow<List<Track>>(emptyList())
    private val becauseState = MutableStateFlow<Pair<String, List<Track>>?>(null)
    fun discover(): StateFlow<List<Track>> = discoverState
    fun replay(): StateFlow<List<Track>> = replayState
    fun onThisDay(): StateFlow<List<Track>> = onThisDayState
    fun yourMixes(): StateFlow<List<Track>> = yourMixesState
    fun fromLastFm(): StateFlow<List<Track>> = fromLastFmState
    /** The ListenBrainz account's top songs of this year that the library holds (Home's Your ListenBrainz). */
    val yourListenBrainzState = MutableStateFlow<List<Track>>(emptyList())
    fun becauseYouListened(): StateFlow<Pair<String, List<Track>>?> = becauseState
    private val loadingTargetsState = MutableStateFlow<Set<String>>(emptySet())
    private val targetMessagesState = MutableStateFlow<Map<String, String>>(emptyMap())
    fun loadingTargets(): StateFlow<Set<String>> = loadingTargetsState
    fun targetMessages(): StateFlow<Map<String, String>> = targetMessagesState
    fun serverConfig(): StateFlow<ServerConfig?> = serverConfigState

    /**
     * Fills the song shelves of Home: random songs to discover, the songs played most, those
     * played on this day in earlier years, the Last.fm account's top songs of the year that the
     * library holds, and more songs of the artist played last.
     */
    suspend fun refreshHome() {
        val api = apiState.value ?: return
        runCatching { discoverState.value = api.getRandomSongs(size = 50, folderIds = musicFolderIds()) }
        val plays = runCatching { playHistory.loadPlays() }.getOrDefault(emptyList())
        recentPlays.value = plays
        val byId = songs.value.associateBy { it.id }
        replayState.value = plays.mapNotNull { it.trackId }.groupingBy { it }.eachCount()
            .entries.sortedByDescending { it.value }.take(50).mapNotNull { byId[it.key] }
        val today = java.time.LocalDate.now()
        onThisDayState.value = plays.filter {
            val day = java.time.Instant.ofEpochMilli(it.playedAtMs).atZone(java.time.ZoneId.systemDefault()).toLocalDate()
            day.dayOfMonth == today.dayOfMonth && day.month == today.month && day.year < today.year
        }.mapNotNull { it.trackId?.let(byId::get) }.distinctBy { it.id }
        refreshListenBrainz()
        refreshYourMixes()
        refreshLastFm()
        releasedOnThisDayState.value = runCatching {
            releaseDates.getReleaseDates(app.renlevo.android.api.sync.LibrarySourceFactory.create(api), musicFolderIds(), false).map { it.album }
        }.getOrDefault(emptyList())
        val last = plays.lastOrNull { it.artist != null }
        if (last != null) {
            // With Last.fm, the songs it lists as similar to the one played last that the library holds; else the server's songs like it.
            val history = object : app.renlevo.android.model.BecauseYouListenedSource {
                override suspend fun fetchEntries() = plays.map { app.renlevo.android.model.BecauseYouListenedEntry(it.trackId, it.title, it.artist, it.playedAtMs) }
            }
            val excluded = kotlin.jvm.internal.Ref.ObjectRef<Set<String>>().apply { element = emptySet() }
            val source = lastFmClient()?.let { EnrichedTrackSource(it, this, api, excluded) } ?: SeedTrackSource(api, this, true, excluded)
            val more = app.renlevo.android.model.BecauseYouListenedShelfBuilder(history, DelegatingTrackSource(source), { it.id })
                .loadShelf(25).shelf?.let { it.anchorArtist to it.items }
            becauseState.value = more?.takeIf { it.second.isNotEmpty() }?.let { "Because you listened to ${it.first}" to it.second }
        }
    }

    // ── Recently Released singles ───────────────────────────────────────────────
    /** The singles among the newest releases, as [RefreshState] last loaded them, and whether they are loading. */
    val singlesState = MutableStateFlow<app.renlevo.android.model.RecentSinglesResult?>(null)
    fun resultFlow(): MutableStateFlow<app.renlevo.android.model.RecentSinglesResult?> = singlesState
    val singlesLoading = MutableStateFlow(false)
    fun loadingFlow(): MutableStateFlow<Boolean> = singlesLoading
    @Volatile private var singlesJob: Job? = null
    fun activeJob(): Job? = singlesJob
    fun currentCountMode(): app.renlevo.android.model.CountMode = app.renlevo.android.model.CountMode.RELEASE_COUNTS
    /** The last result of each kind (all, or only unplayed); it shows while that kind loads again. */
    private val singlesCache = java.util.concurrent.ConcurrentHashMap<String, app.renlevo.android.model.RecentSinglesResult>()
    fun storeCache(key: String) { singlesState.value?.let { singlesCache[key] = it } }
    /** Loads the singles among the newest releases, only the unplayed ones with [unplayedOnly]. */
    fun loadSingles(unplayedOnly: Boolean) {
        val api = apiState.value ?: return
        val key = "singles-$unplayedOnly"
        singlesCache[key]?.let { singlesState.value = it }
        singlesLoading.value = true
        singlesJob?.cancel()
        singlesJob = scope.launch(start = kotlinx.coroutines.CoroutineStart.LAZY) {
            RefreshState(unplayedOnly, this@AppController, currentCountMode(), key, clearResult = false, api).refresh(this)
        }.also { it.start() }
    }

    /** Home's shelf of the ListenBrainz account's songs of the year that the library holds. */
    suspend fun refreshListenBrainz() {
        yourListenBrainzState.value = libraryMatches(YearlyPairsLoader(enrichmentAccounts.value.listenBrainzUsername, this).runWith().orEmpty()).take(25)
    }
    /** Home's Your Mixes: the songs of the playlists ListenBrainz made for the account (its jams) that the library holds. */
    suspend fun refreshYourMixes() {
        val user = enrichmentAccounts.value.listenBrainzUsername?.takeIf { it.isNotBlank() } ?: return run { yourMixesState.value = emptyList() }
        yourMixesState.value = libraryMatches(runCatching { listenBrainzClient.getCreatedPlaylists(user).flatMap { listenBrainzClient.getPlaylistTracks(it.identifier) } }
            .getOrDefault(emptyList()).mapNotNull { r -> r.trackName?.let { r.artistName to it } }).take(25)
    }
    /** Home's Released on This Day: the library's albums released on today's date in earlier years ([ReleaseDateIndex], kept in the cache folder). */
    val releasedOnThisDayState = MutableStateFlow<List<Album>>(emptyList())
    private val releaseDates by lazy { app.renlevo.android.api.releasedates.ReleaseDateIndex(AppDirectories.cacheDir().resolve("release-dates").toFile()) }
    /** Home's shelf of the Last.fm account's top songs of the year that the library holds. */
    suspend fun refreshLastFm() {
        fromLastFmState.value = EnrichedSearchLoader(lastFmClient(), enrichmentAccounts.value.lastFmUsername, this, TwelveMonthPairs()::load,
            { pairs, limit -> libraryMatches(pairs).take(limit) }, 25).runWith().orEmpty()
    }
    /**
     * Home's Fresh Finds: the songs that ListenBrainz's exploration playlist and Last.fm's songs like the
     * account's top songs name and the server lacks (`RefreshableListStore`), the wishlist less those it now holds.
     */
    suspend fun refreshFreshFinds() {
        val api = apiState.value ?: return
        val accounts = enrichmentAccounts.value
        app.renlevo.android.model.RefreshableListStore.Default.refresh(
            SearchSourceFactory.createSources(api, listenBrainzClient, accounts.listenBrainzUsername, lastFmClient(), accounts.lastFmUsername),
            app.renlevo.android.model.WishlistSession.state.value, "${api.baseUrl}|${accounts.listenBrainzUsername}|${accounts.lastFmUsername}")
    }

    // ── Listening history and scrobbling ────────────────────────────────────────
    /** The queued work sent when the server is back: the scrobbles kept while it was away. */
    fun syncer(): app.renlevo.android.model.PendingFlush = app.renlevo.android.model.PendingFlush { scrobbleQueues.getCurrent().flush("the server is back") }
    val recentPlays = MutableStateFlow<List<RecordedPlay>>(emptyList())
    fun loadListening() {
        scope.launch { recentPlays.value = runCatching { playHistory.loadPlays() }.getOrDefault(emptyList()) }
    }
    /** This year's Year in Review, counted from the plays kept here. */
    suspend fun loadYearInReviewSummary(): app.renlevo.desktop.scenes.YearInReviewSummary = app.renlevo.desktop.scenes.YearInReviewCalculator.computeYearStats(
        runCatching { playHistory.loadPlays() }.getOrDefault(recentPlays.value).map { app.renlevo.desktop.scenes.PlayRecord(java.time.Instant.ofEpochMilli(it.playedAtMs), it.title, it.artist, it.album, it.durationSeconds) },
        java.time.Year.now().value)

    /** Closed once the program ends: playback states that come after it are not reported. */
    class Lifecycle { @Volatile var isClosed = false }
    val lifecycle = Lifecycle()
    val exclusionRules: ExclusionStore get() = exclusionStore
    /** The scrobbles not sent yet, one queue per account, each in its own file of the state folder. */
    val scrobbleQueues = app.renlevo.android.api.EntityCache(app.renlevo.android.model.AccountScopedSetting("pending-scrobbles.json", app.renlevo.android.model.AccountObserver.keyProvider,
        { name -> app.renlevo.desktop.data.FileStore.readText(AppDirectories.stateDir().resolve(name)) },
        { name, value -> AppDirectories.stateDir().resolve(name).let { if (value == null) { runCatching { java.nio.file.Files.deleteIfExists(it) }; Unit } else app.renlevo.desktop.data.FileStore.writeText(it, value) } },
        app.renlevo.android.model.AccountUtils::hashedFileName), app.renlevo.android.model.AccountObserver.keyProvider)
    /** Each playback state goes through [PlaybackEventCollector]: now-playing pings, reports, the play history and scrobbles. */
    private fun followPlays() {
        scope.launch { player.state.collect(PlaybackEventCollector(this@AppController, scope, kotlin.jvm.internal.Ref.ObjectRef(), app.renlevo.android.model.PlaybackTracker(), kotlin.jvm.internal.Ref.ObjectRef())) }
        scope.launch { PlaybackReportsConsumer(playbackReports, this@AppController).runWith(this) }
    }
    @Volatile private var recordedStartId: String? = null
    /** Each track that plays is handed to the backfill once; it joins the listening history only past its threshold (PlaybackEventCollector). */
    fun recordPlaybackStart(track: Track, s: DesktopPlaybackState) {
        if (recordedStartId == track.id) return
        recordedStartId = track.id
        backfillService().enqueue(track)
    }
    private var reportSnapshot = app.renlevo.android.model.PlaybackReconciler.Snapshot()
    private val playbackReports = Channel<Pair<SubsonicApi, List<app.renlevo.android.model.PlaybackReports.PlaybackEvent>>>(Channel.UNLIMITED)
    /** A state without a library track (none, or radio): the track before it is reported stopped. */
    fun handlePlayback(track: Track?, s: DesktopPlaybackState, inExclusionZone: Boolean) = recordPlaybackEvent(track, s, inExclusionZone, null)
    /**
     * The reports this state makes (starting, playing, paused, stopped, with the now-playing [ping]
     * among them) go to the server in order; an excluded track's own reports stay here.
     */
    fun recordPlaybackEvent(track: Track?, s: DesktopPlaybackState, inExclusionZone: Boolean, ping: app.renlevo.android.model.PlaybackReports.PlaybackEvent.Ping?) {
        val prev = reportSnapshot
        val step = app.renlevo.android.model.PlaybackReconciler.step(prev, prev.copy(trackId = track?.id, positionMs = s.guardedPositionMs,
            isPlaying = track != null && s.isPlaying, announcedPlaying = prev.announcedPlaying && prev.trackId == track?.id,
            lastSyncAtMs = System.currentTimeMillis(), playbackSpeed = s.playbackSpeed.toDouble()))
        reportSnapshot = step.next
        val events = app.renlevo.android.model.PlaybackReports.mergeReports(ping, step.reports
            .filter { !inExclusionZone || it.trackId != track?.id })
        val api = apiState.value ?: return
        if (events.isNotEmpty() && settingsStore.state.value.playback.scrobble) playbackReports.trySend(api to events)
    }
    /** Sends one batch of playback events: pings as now-playing scrobbles, the rest as playback reports. */
    suspend fun reportPlaybackEvents(api: SubsonicApi, entries: List<app.renlevo.android.model.PlaybackReports.PlaybackEvent>) {
        for (e in entries) runCatching {
            when (e) {
                is app.renlevo.android.model.PlaybackReports.PlaybackEvent.Ping -> api.scrobble(e.trackId, submission = false, position = e.positionSeconds)
                is app.renlevo.android.model.PlaybackReports.PlaybackEvent.Timeline -> api.reportPlayback(e.report.trackId, e.report.positionMs, e.report.state.wire)
            }
        }
    }

    // ── The album page's similar songs and albums (Last.fm) ─────────────────────
    @Volatile private var similarToken = Any()
    fun similarRequestToken(): Any = similarToken
    val similarTracks = MutableStateFlow<List<Track>>(emptyList())
    fun similarTracksState() = similarTracks
    val missingTracks = MutableStateFlow<List<app.renlevo.android.api.enrich.LastFmSimilarTrack>>(emptyList())
    fun unmatchedSimilarState() = missingTracks
    val similarTracksCount = MutableStateFlow(0)
    fun unmatchedSimilarCount() = similarTracksCount
    private val similarAlbumList = MutableStateFlow<List<Album>>(emptyList())
    fun similarAlbumsState() = similarAlbumList
    /** The album page's popular songs (its flames), by Settings' popular-songs source, through `TrackIdResolver`. */
    val popularTrackIds = MutableStateFlow<Set<String>>(emptySet())
    suspend fun loadPopularTracks(album: Album?, tracks: List<Track>) {
        popularTrackIds.value = emptySet()
        val api = apiState.value ?: return
        popularTrackIds.value = app.renlevo.android.api.TrackIdResolver.filterTrackIds(settingsStore.settings.popularTrackSource,
            tracks, album?.artist.orEmpty(), RemoteSearchAdapter(api), app.renlevo.android.api.ListenCountRepository(
            { artist, title -> lastFmClient()?.fetchTrackInfo(artist, title)?.listeners }, listenBrainzClient::fetchRecordingPopularity,
            { lastFmClient() != null }, { enrichmentAccounts.value.listenBrainzToken != null }, { enrichmentAccounts.value.listenBrainzToken }), api.baseUrl)
    }
    /** Asks Last.fm for songs like the first ones of [album] and shows those the library holds, and their albums (`AlbumSimilarSongsMatcher`). */
    fun loadAlbumSimilar(album: Album, tracks: List<Track>) {
        val token = Any().also { similarToken = it }
        similarTracks.value = emptyList()
        similarAlbumList.value = emptyList()
        detailAlbum = album.id
        similarArtists.value = emptyList()
        albumDetails.value = null
        scope.launch { AlbumSuggestionsLoader(album, this@AppController).execute(this) }
        val lastFm = lastFmClient() ?: return
        val api = apiState.value ?: return
        val requests = RequestBatcher.buildRequests(tracks, canDesktop = true, useMulti = true, dynamicSingle = 20, desktopFetch = 3, dynamicMulti = 20)
        scope.launch { runCatching { AlbumSimilarSongsMatcher(lastFm, api, album, tracks, token, true, requests, this@AppController).execute(this) } }
    }

    // The album page's similar artists (AlbumSuggestionsLoader): their names, and where they came from.
    @Volatile private var detailAlbum: String? = null
    fun detailAlbumId(): String? = detailAlbum
    val albumDetails = MutableStateFlow<app.renlevo.android.model.EnrichmentService?>(null)
    fun albumDetailsState() = albumDetails
    val similarArtists = MutableStateFlow<List<String>>(emptyList())
    fun albumSuggestionsState() = similarArtists
    /** The library's artist of [name] (a similar artist's cover and link), or null. */
    fun findArtist(name: String): Artist? = artists.value.firstOrNull { it.name.equals(name, ignoreCase = true) }
    suspend fun resolveArtist(name: String) = matchArtist(name)
    /** A similar song's or artist's page on Last.fm, ListenBrainz or MusicBrainz, as the album page's shelves hand it. */
    fun requestRefresh(url: String) { openUrl(url) }
    /** What Last.fm says of the library's artist of [id]. */
    suspend fun fetchArtistInfo(id: String?) = artists.value.firstOrNull { it.id == id }?.let { fetchEnrichment(it.name) }
    /** The artists like [name], of [id], with where they came from ([fetchArtistDetails]). */
    suspend fun loadAlbumSuggestions(id: String?, name: String, similar: List<String>) = fetchArtistDetails(name, id.orEmpty(), similar)

    // ── Labels the terminal client shows beside a track ─────────────────────────
    private val listenerStats = MutableStateFlow<ListenerStats?>(null)
    /** What `DelayedListenerCountLoader` finds for the playing song, a moment after it starts. */
    fun listenerState(): MutableStateFlow<ListenerStats?> = listenerStats
    fun listenerLabel(listeners: Long?, mine: app.renlevo.android.model.MyPlayCount?, loading: Boolean) =
        ListenerStats(listeners, MyPlayCountSource.LASTFM, mine?.count, mine?.source ?: MyPlayCountSource.NAVIDROME, loading)
    /** The playing song again, for its play count to load anew (PlayCountRefreshCollector). */
    private val statsTrack = MutableSharedFlow<Track?>(replay = 1, onBufferOverflow = kotlinx.coroutines.channels.BufferOverflow.DROP_OLDEST)
    fun updateCurrentTrack(track: Track?) { statsTrack.tryEmit(track) }
    /** A new song plays ([TrackChangeCollector.Refresh]): its counts load. */
    fun refreshTrack(track: Track?) = updateCurrentTrack(track)
    val trackStats: StateFlow<ListenerStats?> = listenerStats.asStateFlow().also {
        scope.launch { statsTrack.collectLatest { t -> statsFor(t) } }
        scope.launch { player.state.map { it.currentTrack }.distinctUntilChanged { a, b -> a?.id == b?.id }.collect(TrackChangeCollector.Refresh(this@AppController)) }
    }
    private suspend fun statsFor(track: Track?) = coroutineScope {
        listenerStats.value = null
        if (track == null) return@coroutineScope
        val user = enrichmentAccounts.value.lastFmUsername
        val lastFm = lastFmClient()?.takeIf { user != null }
        val query = ListenerMerger.resolveSource(track, lastFm != null, settingsStore.state.value.myPlayCountSource, true)
        // Without Last.fm, no listener count is asked for: the client only stands in.
        runCatching { DelayedListenerCountLoader(track, query, lastFm != null, this@AppController, track.id, lastFm ?: LastFmClient("", "", httpClient, { null }), user != null)(this) }
    }
    /** What the program is busy with, such as loading the library. */
    val activityLabel: StateFlow<String?> = songsLoadingState.map { if (it) "Loading songs" else null }
        .stateIn(scope, SharingStarted.Eagerly, null)
    fun qualityLabel(track: Track): String? =
        listOfNotNull(track.suffix?.uppercase(), track.bitRate?.let { "$it kbps" }).joinToString(" ").ifEmpty { null }
    fun subtitleFor(track: Track): String? = listOfNotNull(track.artist, track.album).joinToString(" — ").ifEmpty { null }
    fun secondaryLine(track: Track): String = subtitleFor(track).orEmpty()

    // ── Artwork ─────────────────────────────────────────────────────────────────
    /** The terminal client's cover client: the cover cache's, which fetches nothing in Offline Mode (Blocking.interceptor). */
    val artworkRepo: OkHttpClient get() = ArtworkCache.httpClient
    fun coverUrlFor(coverArt: String, size: Int): String? = apiState.value?.getCoverArtUrl(coverArt, size)
    /** The cover's address; empty while no server is signed in. */
    fun coverArtUrl(coverArt: String, size: Int): String = coverUrlFor(coverArt, size).orEmpty()
    fun resizeArtwork(url: String, size: Int): String =
        if ("size=" in url) url.replace(Regex("size=\\d+"), "size=$size") else url

    // ── Playlists ───────────────────────────────────────────────────────────────
    /** The playlists in the order the settings ask for: by name, else as the server lists them. */
    /** Keeps [owner] as the Playlists list's owner filter for the signed-in server and user. */
    suspend fun savePlaylistOwnerFilter(owner: app.renlevo.android.model.PlaylistOwnerSelection) {
        val config = serverConfigState.value
        val key = app.renlevo.android.model.PlaylistOwnerSelection.cacheKey(config?.baseUrl, config?.username) ?: return
        settingsStore.update { it.copy(playlistOwnerFilters = it.playlistOwnerFilters + (key to owner.toKey())) }
    }
    fun filterPlaylists(playlists: List<Playlist>): List<Playlist> = playlists
    /** Keeps the playlist page's song order in the settings, for the pages opened after. */
    fun setPlaylistTrackSort(sort: app.renlevo.android.model.TrackSort) {
        scope.launch { settingsStore.update { it.copy(playlistTrackSort = sort.name) } }
    }
    /** The artist pages' album order (ArtistAlbumSortRef sets it), for the pages opened after; settings.json has no room for it (the JVM's limit on its fields). */
    val artistAlbumSortState = MutableStateFlow(app.renlevo.android.model.ArtistAlbumSort.YEAR_NEWEST)
    fun setArtistAlbumSort(sort: app.renlevo.android.model.ArtistAlbumSort) { artistAlbumSortState.value = sort }
    /** Adds [songIds] to the playlist [playlistId] as they are; true once the server took them. */
    suspend fun addSongsToPlaylist(playlistId: String, songIds: List<String>): Boolean {
        val api = apiState.value ?: return false
        val added = runCatching { api.addTracksToPlaylist(playlistId, songIds) }.onFailure { errorFlow.value = it.message }.isSuccess
        if (added) membership.addToPlaylist(playlistId, songIds)
        refreshPlaylists()
        return added
    }
    /** What of [songIds] the playlist [playlistId] holds already, and what it doesn't (all new when it can't be read). */
    suspend fun splitSongs(playlistId: String, songIds: List<String>): app.renlevo.android.model.PlaylistSplitter.SplitResult {
        val held = runCatching { apiState.value?.fetchPlaylistWithTracks(playlistId)?.second }.getOrNull().orEmpty()
        return app.renlevo.android.model.PlaylistSplitter.split(songIds, held.map { it.id })
    }
    suspend fun savePlaylistAdditions(playlistId: String, songIds: List<String>) = splitSongs(playlistId, songIds)
    /** Adds [songIds] to the playlist [playlistId]: its id once added, else null. */
    suspend fun suggestPlaylistName(playlistId: String, songIds: List<String>): String? = playlistId.takeIf { addSongsToPlaylist(playlistId, songIds) }
    suspend fun resolvePlaylistName(playlistId: String, songIds: List<String>) = suggestPlaylistName(playlistId, songIds)
    /** Takes [songId] out of [playlist] on the server. */
    suspend fun removeSongFromPlaylist(playlist: Playlist, songId: String): app.renlevo.android.api.RemoveOutcome =
        apiState.value?.let { app.renlevo.android.api.PlaylistSyncer.syncPlaylist(it, playlist.id, songId) }
            ?: app.renlevo.android.api.RemoveOutcome.Failed(IllegalStateException("Not signed in"))
    /** How many of [trackIds] each playlist of [playlistIds] holds, each count to [onCount] as its playlist is read. */
    suspend fun processTrackList(playlistIds: List<String>, trackIds: List<String>, onCount: (String, Int) -> Unit) {
        val api = apiState.value ?: return
        app.renlevo.android.api.PlaylistSyncer.processConcurrently(playlistIds, trackIds, fetch = { api.fetchPlaylistDetails(it) }, onCount = onCount)
    }
    /** Takes the songs at [indices] out of the playlist [playlistId], sent only while it still holds [tracks] as they are. */
    suspend fun removeTracksFromPlaylist(playlistId: String, indices: List<Int>, tracks: List<Track>): app.renlevo.android.api.WriteOutcome {
        val api = apiState.value ?: return app.renlevo.android.api.WriteOutcome.Failed(IllegalStateException("Not signed in"))
        val ids = tracks.map { it.id }
        return app.renlevo.android.api.PlaylistActions.removeTracks(api, playlistId, ids, ids.filterIndexed { index, _ -> index !in indices })
    }
    private val libraryCache by lazy { app.renlevo.desktop.data.LibraryRepository() }
    fun localStore() = libraryCache
    /** The downloaded playlists' song ids, by playlist id. */
    fun playlistTrackMap(): Map<String, List<String>> = membership.getAllPlaylists()
    /** The songs of [ids] as [library] holds them, in the order of [ids]. */
    fun mergeTracks(library: List<Track>, ids: List<String>): List<Track> = library.associateBy { it.id }.let { known -> ids.mapNotNull(known::get) }
    /** True while a playlist's page loads its songs: an update that comes meanwhile is in that load. */
    val playlistLoading = MutableStateFlow(false)
    fun isRefreshBusy(): Boolean = playlistLoading.value
    /** After a playlist's songs changed: the Playlists list again, for its counts. */
    suspend fun onPlaylistUpdated(playlistId: String) = refreshPlaylists()
    /** Fetched songs as the user corrected them ([prepareTracks]). */
    fun interface TrackMapper { fun mapTracks(tracks: List<Track>): List<Track> }
    fun trackMapper() = TrackMapper(::prepareTracks)
    /** Keeps [tracks] as [playlist]'s songs in the library cache, as [fetchPlaylists] reads them. */
    suspend fun persistPlaylistTracks(playlist: Playlist, tracks: List<Track>) =
        app.renlevo.desktop.data.PlaylistRepository.savePlaylist(libraryCache, playlist, tracks)
    /** The cached playlists that hold songs of the artist [artistId] ([artistName] for songs without ids), most of its songs first. */
    suspend fun fetchPlaylists(artistId: String, artistName: String): List<Playlist> =
        app.renlevo.desktop.data.PlaylistRepository.loadPlaylists(libraryCache, artistId, artistName)
    fun playlistRepository() = app.renlevo.desktop.data.StoredPlaylistEditor(libraryCache, membership)
    private val splits = java.util.concurrent.ConcurrentHashMap<Pair<String, List<String>>, app.renlevo.android.model.PlaylistSplitter.SplitResult>()
    fun fetchSplit(playlistId: String, songIds: List<String>) = splits[playlistId to songIds]
    suspend fun saveSplit(playlistId: String, songIds: List<String>) { splits[playlistId to songIds] = splitSongs(playlistId, songIds) }
    suspend fun removePlaylist(id: String) {
        val api = apiState.value ?: return
        runCatching { api.deletePlaylist(id) }.onFailure { errorFlow.value = it.message }
        refreshPlaylists()
    }
    suspend fun updatePlaylist(id: String, name: String, comment: String?, isPublic: Boolean?) {
        val api = apiState.value ?: return
        runCatching { api.updatePlaylistDetails(id, name, comment, isPublic) }.onFailure { errorFlow.value = it.message }
        refreshPlaylists()
    }

    // ── Accounts for enrichment ─────────────────────────────────────────────────
    val enrichment: StateFlow<EnrichmentAccounts> get() = enrichmentAccounts
    private fun saveAccounts(change: (EnrichmentAccounts) -> EnrichmentAccounts) {
        enrichmentAccounts.update(change)
        scope.launch { runCatching { enrichmentAccountsStore.saveAccounts(enrichmentAccounts.value) } }
    }
    private fun setting(property: String, env: String): String? = System.getProperty(property) ?: System.getenv(env)
    /**
     * Last.fm's client, with the API key and shared secret given as `renlevo.lastFmApiKey` and
     * `renlevo.lastFmSecret` (or RENLEVO_LASTFM_API_KEY, RENLEVO_LASTFM_SECRET) and the API root as
     * `renlevo.lastFm` (RENLEVO_LASTFM); null without a key, as the code holds none.
     */
    fun lastFmClient(): LastFmClient? {
        val key = setting("renlevo.lastFmApiKey", "RENLEVO_LASTFM_API_KEY") ?: return null
        return LastFmClient(key, setting("renlevo.lastFmSecret", "RENLEVO_LASTFM_SECRET").orEmpty(), httpClient,
            { enrichmentAccounts.value.lastFmSessionKey }, apiRootProvider = { setting("renlevo.lastFm", "RENLEVO_LASTFM") })
    }
    /** The address where the user approves RenleVo on Last.fm, while a link waits for it. */
    val lastFmAuthUrl = MutableStateFlow<String?>(null)
    private var lastFmToken: String? = null
    /** Asks Last.fm for a token and opens its approval page; false when Last.fm gives none. */
    suspend fun connectLastFm(): Boolean {
        val client = lastFmClient() ?: return false
        val token = runCatching { client.requestToken() }.getOrNull() ?: return false
        lastFmToken = token
        lastFmAuthUrl.value = client.buildAuthUrl(token).also { openUrl(it) }
        return true
    }
    /** Turns the approved token into a session; false while Last.fm has not approved it. */
    suspend fun finishLastFm(): Boolean {
        val token = lastFmToken ?: return false
        val session = runCatching { lastFmClient()?.fetchSession(token) }.getOrNull() ?: return false
        saveAccounts { it.copy(lastFmUsername = session.username, lastFmSessionKey = session.sessionKey) }
        lastFmToken = null
        lastFmAuthUrl.value = null
        return true
    }
    fun disconnectLastFm() = saveAccounts { it.copy(lastFmUsername = null, lastFmSessionKey = null) }
    /** Checks [token] with ListenBrainz and keeps it; the text to show when it is refused, else null. */
    suspend fun connectListenBrainz(token: String, server: String? = enrichmentAccounts.value.listenBrainzInstance): String? {
        val instance = ListenBrainzInstance.normalize(server) ?: ListenBrainzInstance.DEFAULT
        val user = ListenBrainzClient(httpClient, { token }, { instance }).validateToken()
            ?: return "ListenBrainz did not accept that token."
        saveAccounts { it.copy(listenBrainzUsername = user, listenBrainzToken = token, listenBrainzInstance = instance.apiRoot.takeIf { instance.isCustom }) }
        return null
    }
    fun disconnectListenBrainz() = saveAccounts { it.copy(listenBrainzUsername = null, listenBrainzToken = null) }
    /** Last.fm's artist.getInfo for [name]: biography, listeners, plays, tags, similar artists; null without Last.fm or an answer. */
    suspend fun fetchEnrichment(name: String): app.renlevo.android.api.enrich.ArtistEnrichment? =
        lastFmClient()?.fetchEnrichedArtist(name, enrichmentAccounts.value.lastFmUsername)
    /** The artists like [name] (ArtistDetailsLoader): Last.fm's [similarNames] where it gave some, else the server's; with where they came from, none when neither has any. */
    suspend fun fetchArtistDetails(name: String, id: String, similarNames: List<String>): Pair<List<String>, app.renlevo.android.model.EnrichmentService?> {
        val others = { names: List<String> -> names.filter { !it.equals(name, ignoreCase = true) }.distinct() }
        others(similarNames).takeIf { it.isNotEmpty() }?.let { return it to app.renlevo.android.model.EnrichmentService.LASTFM }
        val info = apiState.value?.getArtistInfo2(id) ?: return emptyList<String>() to null
        return others(info.similarArtists.map { it.name } + info.similarNotPresent).takeIf { it.isNotEmpty() }
            ?.let { it to app.renlevo.android.model.EnrichmentService.SERVER } ?: (emptyList<String>() to null)
    }
    /** The server's artist for [name], as the model's ArtistResolver finds it in the searches of the name's variants; only the name where the server holds none. */
    suspend fun matchArtist(name: String): app.renlevo.android.model.ArtistResolver.ArtistMatch =
        app.renlevo.android.model.ArtistResolver.resolveArtistMatch(name) { query -> apiState.value?.search(query, musicFolderIds = musicFolderIds()) ?: SearchResults() }
    private val musicBrainz by lazy { MusicBrainzAliases(httpClient, CoverArtFetcher.musicBrainzUrl + "/ws/2/artist/") }
    /** The other names MusicBrainz knows [artist] by. */
    suspend fun artistAliases(artist: Artist): List<String> {
        val mbid = artist.musicBrainzId?.takeIf { it.isNotBlank() } ?: runCatching { musicBrainz.lookupArtistMbid(artist.name) }.getOrNull() ?: return emptyList()
        return musicBrainz.findArtistAliases(mbid)?.aliases.orEmpty().filter { !it.equals(artist.name, ignoreCase = true) }.distinct()
    }
    /** Releases of the library's artists from the last months that MusicBrainz knows (Home's New Releases), a few artists a pass. */
    val newReleases = MutableStateFlow<List<app.renlevo.android.model.NewRelease>>(emptyList())
    private val newReleasesEnricher by lazy { app.renlevo.android.api.enrich.NewReleasesEnricher(musicBrainz, AppDirectories.cacheDir().resolve("new-releases.json").toFile()) }
    suspend fun refreshNewReleases() {
        newReleasesEnricher.fetchNewReleases(artists.value) { newReleases.value = it }.also { newReleases.value = it.releases }
    }
    private var historyImport: Pair<SubsonicApi, app.renlevo.android.api.importer.HistoryImporter>? = null
    /** The listening-history import into the signed-in account (Settings, Library & Data); null when signed out. */
    fun historyImporter(): app.renlevo.android.api.importer.HistoryImporter? {
        val api = apiState.value ?: return null
        historyImport?.takeIf { it.first === api }?.let { return it.second }
        val config = serverConfigState.value ?: return null
        val native = app.renlevo.android.api.librarydoctor.LibraryDoctorClient(config.baseUrl, config.username, config.password, httpClient)
        return app.renlevo.android.api.importer.HistoryImporter(app.renlevo.android.api.importer.NavidromeClient(api, native, config.username, false),
            app.renlevo.android.model.historyimport.ImportLedgerStore(AppDirectories.dataDir().resolve("history-import").toFile()),
            lastFmClient(), enrichmentAccounts.value.lastFmUsername).also { historyImport = api to it }
    }
    /** Opens [url] in the browser; false when there is none. */
    fun openUrl(url: String): Boolean = runCatching {
        if (!java.awt.Desktop.isDesktopSupported()) error("no desktop")
        java.awt.Desktop.getDesktop().browse(java.net.URI(url))
    }.isSuccess

    // ── Why a sign-in failed ────────────────────────────────────────────────────
    /** A failed sign-in: what to tell the user, with the settings tried and how long it took. */
    data class Failure(val message: String?, val config: ServerConfig, val elapsed: Long)

    /** Worded by [ConnectionMessages]: an auth code's own text, else the root cause of a connection that failed. */
    fun describeFailure(error: Throwable, password: String, config: ServerConfig, elapsed: Long): Failure {
        val message = when {
            error is SubsonicException.ApiErrorException && error.isAuthFailure -> ConnectionMessages.authFailureMessage(error.code) ?: "Wrong username or password."
            error is ApiErrors.ServerErrorException && error.isAuthFailure() -> ConnectionMessages.authFailureMessage(error.code) ?: "Wrong username or password."
            error is SubsonicException.ApiErrorException -> error.serverMessage
            error is ApiErrors.ServerErrorException -> error.serverMessage
            error is ApiErrors.ConnectionException -> ConnectionMessages.describe(error)
            error is ApiErrors.NetworkException || error is SubsonicException.NetworkException || error is java.io.IOException || error.cause is java.io.IOException ->
                ConnectionMessages.describe(ApiErrors.ConnectionException(error))
            else -> error.message ?: "Could not reach that server."
        }
        return Failure(message, config, elapsed)
    }

    companion object {
        /** The form a typed server address is stored in: with its scheme, as the api calls it. */
        object UrlForm {
            fun encrypt(url: String): String = UrlNormalizer.normalizeUrl(url) ?: url.trim()
        }
        val encryptor = UrlForm

        /** Notes that [what] (settings, downloads, ...) has loaded once. */
        fun markLoaded(app: AppController, what: String) = app.loaded.update { it + what }

        /** Opens [destination] once the saved library is there to show it. */
        suspend fun restoreWithLibrary(app: AppController, destination: NavDestination, library: LibraryRepository) {
            app.navigate(destination, clear = true)
        }

        suspend fun restoreWithoutLibrary(app: AppController, destination: NavDestination) {
            app.navigate(destination, clear = true)
        }
    }

    /** What has loaded once since the start: "settings", "downloads". */
    val loaded = MutableStateFlow<Set<String>>(emptySet())
    fun setLoaded(target: NavDestination, value: Boolean) = loaded.update { if (value) it + target.name else it - target.name }

    // ── AutoMix: the queue goes on with similar songs ───────────────────────────
    inner class AutoMix {
        /** On or off as the last run left it; each change is saved (`autoMixEnabled`). */
        val enabled = MutableStateFlow(settingsStore.state.value.autoMixEnabled)
        init { scope.launch { enabled.collect { on -> if (on != settingsStore.state.value.autoMixEnabled) settingsStore.update { it.copy(autoMixEnabled = on) } } } }
        fun enable() { enabled.value = true }
        fun disable() { enabled.value = false }
    }
    val autoMix = AutoMix()
    fun setAutoMixSource(source: SourcePreference) { scope.launch { settingsStore.update { it.copy(autoMixSource = source) } } }

    /**
     * The songs like [track] from the sources AutoMix seeds from (`SourceSelector`: Last.fm's similar songs, else the
     * ListenBrainz account's exploration playlist, of those linked), the first that has some, those the library holds ([MultiSourceLookup]).
     */
    private suspend fun enrichedPicks(track: Track): List<Track> {
        val accounts = enrichmentAccounts.value
        val sources = app.renlevo.android.model.SourceSelector.selectSources(app.renlevo.android.model.RecommendationMode.AUTOMIX,
            settingsStore.state.value.autoMixSource, !accounts.lastFmUsername.isNullOrBlank(), !accounts.listenBrainzToken.isNullOrBlank())
        // The artist goes first: MultiSourceLookup hands its pair on to Last.fm's (artist, track) and to lookupTrack.
        return runCatching { MultiSourceLookup(sources, lastFmClient(), apiState.value, kotlin.jvm.internal.Ref.ObjectRef(), this, track)(SeedBuilder.artistDisplay(track), track.title) }
            .getOrDefault(emptyList())
    }
    /** The library's song of [artist] and [title] (a similar song's pair), or null. */
    suspend fun lookupTrack(api: SubsonicApi?, artist: String, title: String): Track? = api?.let { TrackByTitleLookup(it, this)(artist, title) }
    /** The songs of the ListenBrainz account's exploration playlist that the library holds. */
    suspend fun loadListenBrainz(api: SubsonicApi?, track: Track): List<Track> =
        libraryMatches(SearchSourceFactory.createListenBrainzSource(listenBrainzClient, enrichmentAccounts.value.listenBrainzUsername)?.invoke().orEmpty().map { it.artist to it.title })
    /** The library's song for a song Last.fm lists (similar, or among an account's top songs), or null: a search of its title, matched on title and artist ([TrackByTitleLookup]). */
    suspend fun enrichTrack(api: SubsonicApi, similar: app.renlevo.android.api.enrich.LastFmSimilarTrack): Track? = runCatching { TrackByTitleLookup(api, this)(similar.artistName, similar.title) }.getOrNull()
    suspend fun resolveTrackFor(api: SubsonicApi, ranked: app.renlevo.android.api.enrich.LastFmRankedTrack): Track? = runCatching { TrackByTitleLookup(api, this)(ranked.artist, ranked.title) }.getOrNull()
    /** The library's songs of these (artist, title) pairs, in their order, each searched for at once ([RecommendationTracksLookup]). */
    private suspend fun libraryMatches(pairs: List<Pair<String, String>>): List<Track> {
        val api = apiState.value ?: return emptyList()
        val recommendations = pairs.map { (artist, title) -> app.renlevo.android.api.enrich.ListenBrainzRecommendation(artist, title) }
        return kotlinx.coroutines.coroutineScope { RecommendationTracksLookup(recommendations, api, this@AppController)(this) }.mapNotNull { it.getOrNull() }.distinctBy { it.id }
    }

    /**
     * While AutoMix is on and the last song of the queue plays, songs similar to it (else random
     * songs) are added at the end, less those already queued and those shuffle exclusions take out.
     */
    private fun followAutoMix() {
        var extendedFor: String? = null
        scope.launch {
            player.state.collect { s ->
                val track = s.currentTrack ?: return@collect
                if (!autoMix.enabled.value || s.index != s.queue.lastIndex || extendedFor == track.id) return@collect
                val api = apiState.value ?: return@collect
                extendedFor = track.id
                val queued = s.queue.mapTo(HashSet()) { it.id }
                val similar = enrichedPicks(track).ifEmpty { runCatching { api.getSimilarSongs(track.id, 20) }.getOrDefault(emptyList()) }
                val pool = similar.ifEmpty { runCatching { api.getRandomSongs(size = 20, folderIds = musicFolderIds()) }.getOrDefault(emptyList()) }
                val more = filterPlayable(pool.filterNot { it.id in queued })
                if (more.isNotEmpty()) player.enqueue(more, false)
            }
        }
    }

    // ── Lyrics ──────────────────────────────────────────────────────────────────
    val lyricsRepository = LyricsRepository()
    fun lyricsRepository() = lyricsRepository
    val lyricsStore: LyricsRepository get() = lyricsRepository
    val subsonicApi: SubsonicApi? get() = apiState.value
    /** The lyrics of [track] from the server; none found gives empty lyrics. */
    suspend fun fetchLyrics(track: Track): Lyrics {
        val api = apiState.value ?: return savedLyrics(track) ?: Lyrics()
        val fetched = runCatching {
            lyricsRepository.fetchLyrics(api, track.id, track.title, track.artist, track.album, track.duration, lrcLibClient())
        }.getOrNull()
        // Fetched lyrics are kept on the song's download; while the server has none (offline) they show from there.
        fetched?.let { SaveLyricsAction(scope, this, track).runSaveLyrics(it) }
        return fetched ?: savedLyrics(track) ?: Lyrics()
    }
    /** Refresh Lyrics: the server (and LRCLIB) are asked again for [trackId]'s lyrics; the outcome shows as a notice. */
    fun refreshFixedLyrics(trackId: String) {
        scope.launch {
            val api = apiState.value
            val track = runCatching { api?.loadTrack(trackId) }.getOrNull()
            val result = lyricsRepository.refreshLyrics(api, trackId, track?.title, track?.artist, track?.album, track?.duration, lrcLibClient())
            Notices.post(Notices.describeLyricsResult(result.outcome), Notices.NoticeKind.LYRICS)
        }
    }
    /** Where SaveLyricsAction keeps fetched lyrics: the downloads. */
    fun repository(): DesktopDownloads = downloads
    private fun savedLyrics(track: Track): Lyrics? = downloads.recordFor(track.id)?.lyricsJson
        ?.let { runCatching { kotlinx.serialization.json.Json { ignoreUnknownKeys = true }.decodeFromString(Lyrics.serializer(), it) }.getOrNull() }
    /** LRCLIB beside the server's lyrics, when its setting is on; `renlevo.lrcLib` (system property) or `RENLEVO_LRCLIB` points it at another server. */
    fun lrcLibClient(): LrcLibClient? = if (!settingsStore.state.value.lrcLibEnabled) null
        else LrcLibClient(System.getProperty("renlevo.lrcLib") ?: System.getenv("RENLEVO_LRCLIB") ?: "https://lrclib.net", httpClient)

    // ── Cover art bytes ─────────────────────────────────────────────────────────
    /** Cover bytes fetched from the server, by cover id, which `HeldCoverBytesLookup` reads after the disk cache. */
    val cachedBytes = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()
    /** The cover [coverArt] at [size] pixels: from the disk cache or memory (`HeldCoverBytesLookup`), else fetched from the server; null when it cannot be had. */
    suspend fun loadArtwork(coverArt: String, size: Int = 300): ByteArray? {
        HeldCoverBytesLookup(coverArt, size, this).runLoad(scope)?.let { return it }
        val url = coverUrlFor(coverArt, size) ?: return null
        return CoverCache.downloadBytes(url)?.also { cachedBytes[coverArt] = it }
    }
    init {
        // Cover downloads carry the signed-in server's headers and client certificate.
        CoverCache.serverConfigProvider = { serverConfigState.value }
        // From the first cover on, covers are kept on disk only while Cache artwork is on, not only once `coverImages` is built.
        CoverCache.setDiskCacheEnabled { settingsStore.state.value.library.cacheArtwork }
        // Only the signed-in server's requests count toward its outages, not Last.fm's, ListenBrainz's or MusicBrainz's.
        app.renlevo.android.api.ReachabilityMonitor.setConfigProvider { serverConfigState.value }
        ArtworkLoader.urlFor = ::coverUrlFor
        // The Last.fm and ListenBrainz links of the menus (ScrobbleGate) follow Settings' toggles and the accounts linked.
        scope.launch { kotlinx.coroutines.flow.combine(settingsStore.state, enrichmentAccounts, StateAccountsCombiner()::createPair).collect(EnrichmentCollector) }
    }
    /** The bytes of cover [key] (`FetchBytesAction`) at the size that [value] names, the window's size where it names none: [loadArtwork]. */
    suspend fun fetchBytes(key: String, value: String): ByteArray? = loadArtwork(key, value.toIntOrNull() ?: coverSize)
    /** What refreshes the window's covers (`StringValueCollector`): the cover cache, whose [CoverCache.refresh] has each shown cover load again. */
    val coverRefresher: CoverCache get() = CoverCache
    /** The size the window's covers load at (`coverImages`, `CoverBitmapPreload`). */
    val coverSize = 300
    /** A cover's address on the signed-in server at [size], under the name `CoverBitmapPreload` calls: [coverUrlFor]. */
    fun labelFor(coverArt: String, size: Int): String? = coverUrlFor(coverArt, size)
    /** The settings, as `CompilationSongCoverUi` names them. */
    fun settingsRepository(): SettingsStore = settingsStore
    /** A compilation's song shown with its own album's cover, from Last.fm's track info, while `compilationSongCover` is on. */
    private val compilationCovers by lazy {
        val lookup: suspend (String, String) -> String? = { artist, title -> lastFmClient()?.fetchTrackInfo(artist, title)?.albumArtUrl }
        app.renlevo.android.api.CompilationSongCovers(lookup, { settingsStore.state.value.compilationSongCover })
    }
    /** The compilation song covers, under the name `CompilationSongCoverUi` and the media session read. */
    fun lyricsApi(): app.renlevo.android.api.CompilationSongCovers = compilationCovers
    /** Downloads, as `DownloadsBackfillStep` names them. */
    fun downloadStore(): DesktopDownloads = downloads
    /** Artists' covers kept on disk at the cover sizes (`CoverCacheRequest`), for the songs it is given (each song that starts, and the downloads once signed in); nothing while offline. */
    private val artistArtBackfill by lazy {
        app.renlevo.android.api.ArtistArtBackfill(scope, { apiState.value }, { CoverCache.prefetchSizes(false) },
            existsCheck = { id, px -> px != null && CoverCache.hasDiskCover(id, px) },
            storeCall = { _, id, px -> CoverCacheRequest(listOf(px ?: coverSize), this).runQuery(id) },
            isDisabled = { app.renlevo.android.api.Blocking.isBlocked() },
            cache = app.renlevo.desktop.data.ArtistCoverStore(),
            logger = System.err::println)
    }
    fun backfillService() = artistArtBackfill
    /** The downloads checked against [api], through the api's [app.renlevo.android.api.LibrarySyncer] over the download index; whether any changed. */
    suspend fun syncDownloads(api: app.renlevo.android.api.SubsonicApi): Boolean = app.renlevo.android.api.LibrarySyncer(downloads.offlineSource(), api::getAlbumWithSongs, api::loadTrack,
        checkStoredStatus = { coverId, ids -> CoverCacheRequest(listOf(coverSize), this).runQuery(coverId) to ids.toSet() },
        isNetworkAvailable = { !isOffline() }, currentTimeMillis = System::currentTimeMillis).syncLibrary()
    /** The window's covers by id (`Slot`), kept on disk while the library's `cacheArtwork` setting is on. */
    val coverImages by lazy { ImageBitmapCache(httpClient, { settingsStore.state.value.library.cacheArtwork }, coverSize) { id -> labelFor(id, coverSize).orEmpty() } }

    // ── Playback bookkeeping ────────────────────────────────────────────────────
    private val playbackActive = MutableStateFlow(false)
    fun setPlaybackActive(value: Boolean) { playbackActive.value = value }
    /** Each state of the player ([PlayerStateCollector]). */
    fun updatePlayerState(state: DesktopPlaybackState) = handlePlayerTransition(state, stopped = false)
    fun handlePlayerTransition(state: DesktopPlaybackState, stopped: Boolean) {
        if (stopped) setPlaybackActive(false) else if (state.isPlaying) setPlaybackActive(true)
    }
    suspend fun resetPlayer() {
        player.stopPlayback()
        player.clearQueue()
    }
    /** The whole library's songs, which the Quick Play modes pick from. */
    suspend fun catchUpTracks(): List<Track> = songs.value.ifEmpty { loadAllSongs() }
    fun checkPlaying(): Boolean = player.state.value.isPlaying

    // ── Licence ─────────────────────────────────────────────────────────────────
    val licenseManager: LicenseManager by lazy { LicenseManager() }
    /** Why the last key was refused; null once a key was taken. */
    val licenseError = MutableStateFlow<String?>(null)
    fun activateLicense(rawKey: String) {
        scope.launch { licenseError.value = licenseManager.activateKey(rawKey) }
    }

    // ── What plays now, as the scrobbler and the mixes see it ───────────────────
    val libraryTracks: List<Track> get() = songs.value
    fun libraryTracks(): List<Track> = songs.value
    fun hasLibrary(): Boolean = songs.value.isNotEmpty()
    /** The server's artists' covers and sort names by name, for an artist built from the library's songs (`ArtistLoader`). */
    fun loadLibraryIndex(): Map<String, app.renlevo.android.model.ArtistFacts> = artists.value.associate { it.name to app.renlevo.android.model.ArtistFacts(it.coverArtId, it.sortName) }
    /** The Shuffle Mix: 100 random songs of the library, less the playing one and what shuffle exclusions take out. */
    suspend fun loadMixSource(): List<Track> = app.renlevo.android.model.TrackShuffler.pickTracks(catchUpTracks(), exclusionStore.currentState, player.state.value.currentTrack?.id)
    fun currentClient(): SubsonicApi? = apiState.value
    suspend fun fetchTrackById(id: String): Track? = apiState.value?.let { runCatching { LibraryTrackLookup(it)(id) }.getOrNull() }
    private val nowPlaying = MutableStateFlow<String?>(null)
    fun nowPlayingId(): String? = nowPlaying.value
    fun setNowPlaying(id: String?, tracks: List<Track> = emptyList()) { nowPlaying.value = id }
    private var lastPing: Pair<String?, Long> = null to 0L
    fun lastPingTrackId(): String? = lastPing.first
    fun lastPingTimeMillis(): Long = lastPing.second
    fun setLastPingTrackId(id: String?) { lastPing = id to lastPing.second }
    fun setLastPingTimeMillis(ms: Long) { lastPing = lastPing.first to ms }
    private var playing = false
    fun wasPlaying(): Boolean = playing
    fun updatePlaying(value: Boolean) { playing = value }
    fun onTrackStarted() { setPlaybackActive(true) }
    private val currentIndex = AtomicInteger(-1)
    fun currentIndexRef(): AtomicInteger = currentIndex.also { it.set(player.state.value.index) }

    /** Where the queue came from ("id" to "playlist", ...), and its songs. */
    private val trackSource = MutableStateFlow<Pair<Pair<String, String>?, List<Track>>>(null to emptyList())
    fun setTrackSource(source: Pair<String, String>?, tracks: List<Track>) { trackSource.value = source to tracks }
    /** The library folders that random songs and searches of the queue's source keep to. */
    fun sourceTracks(): List<String> = musicFolderIds()
    fun currentFilters(): List<String> = musicFolderIds()
    /** The songs of [tracks] not in the queue yet. */
    fun newTracksOnly(tracks: List<Track>): List<Track> {
        val queued = player.state.value.queue.mapTo(HashSet()) { it.id }
        return tracks.filterNot { it.id in queued }
    }
    private val busy = MutableStateFlow(false)
    fun setBusy(value: Boolean) { busy.value = value }

    /** Save to Library of a streaming service's song, album or artist ([SaveToLibraryMenu]'s entries): it is starred on the server, and a notice says from where. */
    fun saveToLibrary(id: String, kind: app.renlevo.android.api.SaveToLibraryKind) {
        scope.launch {
            val api = apiState.value ?: return@launch
            val state = app.renlevo.android.api.resolve(api, id, kind)
            if (state != app.renlevo.android.api.ResolveResult.NotExternal) Notices.post(Notices.describeSaveState(state),
                if (state == app.renlevo.android.api.ResolveResult.Failed) Notices.NoticeKind.FAILED else Notices.NoticeKind.SAVING)
        }
    }
    init { app.renlevo.desktop.scenes.SaveToLibraryMenu.setSaveAction(SaveToLibraryReference(this)) }
    /**
     * Share songs ([ShareTracksTask]): one share of [tracks] on the server, titled [label]. Its link (then each
     * song's lyrics, with [includeLyrics]) goes to [destination]: the clipboard, or the browser for "browser".
     */
    suspend fun shareTracks(label: String, tracks: List<Track>, destination: String, includeLyrics: Boolean) {
        val share = apiState.value?.takeIf { tracks.isNotEmpty() }
            ?.let { api -> runCatching { api.createShare(tracks[0].id, label, tracks.drop(1).map { it.id }) }.getOrNull() }
            ?: return Notices.post("Could not share these songs", Notices.NoticeKind.FAILED)
        val lyrics = if (!includeLyrics) emptyList() else tracks.map { t -> "${t.title}\n" + fetchLyrics(t).lines.joinToString("\n") { it.text } }
        runCatching {
            if (destination == "browser") java.awt.Desktop.getDesktop().browse(java.net.URI(share.url))
            else java.awt.Toolkit.getDefaultToolkit().systemClipboard.setContents(java.awt.datatransfer.StringSelection((listOf(share.url) + lyrics).joinToString("\n\n")), null)
        }
        Notices.post("Shared ${tracks.size} ${if (tracks.size == 1) "song" else "songs"}: ${share.url}")
    }

    // ── Small joins for the window's lambdas ────────────────────────────────────
    /** The library folders a search is limited to. */
    fun searchFilterList(): List<String> = musicFolderIds()
    /** Keeps [track] on this computer: it is downloaded. */
    suspend fun saveTrack(track: Track) { downloads.downloadTrack(track) }
    /** A Last.fm sign-in that waits for the user's approval in the browser. */
    val pendingAuth = MutableStateFlow<String?>(null)
}

/** Plays [artist]'s songs, newest album first; a press while an artist loads is dropped. */
fun playArtist(runner: app.renlevo.android.model.ArtistActionRunner, app: AppState, player: app.renlevo.desktop.player.DesktopPlayer, artist: Artist) =
    runner.runExclusive(artist.id) { app.prepareTracks(app.loadArtistNewestFirst(artist.id)).takeIf { it.isNotEmpty() }?.let { player.startSession(it, 0) } }

/** Queues [list] after the playing song (a guest's suggestion, while joined to a Listen Together host), and says so in a toast. */
fun queueNext(player: app.renlevo.desktop.player.DesktopPlayer, notifier: app.renlevo.desktop.scenes.ToastHostState, list: List<Track>) {
    val together = app.renlevo.desktop.scenes.ListenTogetherProvider.current()
    if (together?.hostState?.value != null) together.suggest(list, next = true) else player.playNext(list, true)
    notifier.showQueueMode(list.size, app.renlevo.desktop.scenes.QueueMode.PLAY_NEXT)
}
/** Queues [list] at the end of the queue (of the joined Listen Together host, as [queueNext]), and says so in a toast. */
fun queueLast(player: app.renlevo.desktop.player.DesktopPlayer, notifier: app.renlevo.desktop.scenes.ToastHostState, list: List<Track>) {
    val together = app.renlevo.desktop.scenes.ListenTogetherProvider.current()
    if (together?.hostState?.value != null) together.suggest(list, next = false) else player.enqueue(list, true)
    notifier.showQueueMode(list.size, app.renlevo.desktop.scenes.QueueMode.QUEUE)
}

/** A new server's connection: probed anew, from checking. */
internal fun app.renlevo.desktop.data.HealthMonitor.reset() { stop(); start() }

/** A new pairing: the tokens issued before no longer validate. */
internal fun app.renlevo.android.model.SessionTokenIssuer.reset() = invalidate()

/** Whether the server is out of reach (Offline Mode), as a property. */
var app.renlevo.android.api.Blocking.isBlocked: Boolean get() = isBlocked()
    set(value) = setBlocked(value)

/** The playback state that [state] holds now. */
internal fun readPlaybackState(state: androidx.compose.runtime.State<app.renlevo.desktop.player.DesktopPlaybackState>) = state.value
internal fun readPlayer(state: androidx.compose.runtime.State<app.renlevo.desktop.player.DesktopPlaybackState>) = readPlaybackState(state)
