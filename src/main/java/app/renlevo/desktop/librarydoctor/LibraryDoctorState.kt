/*
 * Holds the desktop Library Doctor's state and builds its server-bound helpers, each from whatever
 * server `serverProvider` returns at call time. Most builders give null when no server is signed
 * in, and their callers then do nothing. `setConfig` has to run first: it keeps one
 * `LibraryDoctorClient` per account key, points the root store and the check API at the account,
 * and records this holder as `instance`. Fix writes go through `writeGate`, which reports outcomes
 * to `processor` and written lyrics to `catalogue` for verification. Screen and workspace state
 * live in two StateFlows that small copy-based mutators change.
 */
package app.renlevo.desktop.librarydoctor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.api.TlsConfigurator
import app.renlevo.android.api.enrich.MusicBrainzAliases
import app.renlevo.android.api.librarydoctor.LibraryDataSource
import app.renlevo.android.api.librarydoctor.LibraryDoctorAlbumSource
import app.renlevo.android.api.librarydoctor.LibraryDoctorApi
import app.renlevo.android.api.librarydoctor.LibraryDoctorClient
import app.renlevo.android.api.librarydoctor.SubsonicLibraryDoctorRepository
import app.renlevo.android.api.librarydoctor.LibraryDoctorRemoteSource
import app.renlevo.android.api.librarydoctor.LibraryDoctorScanner
import app.renlevo.android.api.librarydoctor.LibraryDoctorTrackSource
import app.renlevo.android.api.librarydoctor.ScanCompletionPoller
import app.renlevo.android.api.librarydoctor.TrackSource
import app.renlevo.android.api.librarydoctor.LibraryDoctorArtistImageCandidate
import app.renlevo.android.model.Album
import app.renlevo.android.model.ScanStatus
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.AccountUtils
import app.renlevo.android.model.Track
import app.renlevo.android.model.librarydoctor.AlbumIds
import app.renlevo.android.model.librarydoctor.LibraryDoctorCheck
import app.renlevo.android.model.librarydoctor.LibraryDoctorPlanner
import app.renlevo.android.model.librarydoctor.LibraryDoctorRelease
import app.renlevo.android.model.librarydoctor.RawResponse
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * The Library Doctor's desktop state holder; the screen renders from [state].
 */
class LibraryDoctorState(
    private val scope: CoroutineScope,
    private val httpClient: OkHttpClient,
    private val aliases: MusicBrainzAliases,
    private val serverProvider: () -> SubsonicApi?,
    val stopCheck: () -> Boolean,
    apiDirectory: File = LibraryDoctorPaths.dataRoot().toFile(),
    private val settings: SettingsStore = SettingsStore(),
    private val baseKey: String = "1",
) {
    /**
     * Gets no account until `setConfig` calls `configure` with the base URL, the user and an
     * `ApiHolder` as its data source.
     */
    val check = LibraryDoctorApi(apiDirectory, settings, scope)
    val store = LibraryRootState(settings)
    val syncer = LibraryDoctorChecker(store)
    // Duplicates go to the Trash of this system (the freedesktop Trash on Linux), as restores take them back from it.
    val writeGate = LibraryDoctorController(unlockedProvider = { PlatformGate.isEnabled() }, trashProvider = DefaultTrashProvider)

    /**
     * The verifier is true only when the current server returns lyrics with at least one non-blank
     * line, so having no server or no lyrics counts as a failed check.
     */
    val processor = LibraryFixRunner(
        scope = scope,
        repository = check,
        clientProvider = ::buildChecker,
        verifier = { itemId -> serverProvider()?.getLyricsById(itemId)?.lines?.any { it.text.isNotBlank() } == true },
        handoffProvider = ::buildStatusProvider,
    )
    /**
     * The remote service is built through `buildRemote` rather than stored.
     */
    val remote = ReleaseLookup(lookup = ::buildRemote)

    val monitor = LibraryScanner(scope)
    /**
     * `sync` and `syncItems` run through this worker.
     */
    val worker = LibraryScanViewModel(scope)

    /**
     * This one fetcher is shared by `sync`, `downloadBytes` and `syncItems`.
     */
    private val httpCall = LibraryHttpFetcher.httpFetcher(httpClient)

    /**
     * This is a no-op until `setLogger` runs. The `catalogue` lambda reads this field on each
     * call, so a logger set later still receives messages.
     */
    private var logger: (String) -> Unit = {}

    /**
     * `startVerification` is reached from `onLyricsWritten` in `createCallbacks`. `served`
     * re-reads the track's lyrics from the current server.
     */
    val catalogue = LibraryDoctor(
        scope = scope,
        source = ::buildTaskSource,
        served = { itemId -> serverProvider()?.getLyricsById(itemId) },
        refreshDownloadedLyrics = { message -> logger(message) },
    )

    /**
     * `buildClient` never returns null, so this poller always gets a fetcher.
     */
    val poller = CoverArtRepository(
        fetch = ::buildClient,
        pause = LibraryHttpFetcher.delayBetweenRequests,
    )

    /**
     * This holds the screen state, which the mutators at the end change.
     */
    private val stateFlow = MutableStateFlow(LibraryDoctorUiState())
    /** The current screen state. */
    val state: StateFlow<LibraryDoctorUiState> = stateFlow.asStateFlow()
    /**
     * This holds the workspace state, kept apart from the screen state.
     */
    private val uiFlow = MutableStateFlow(LibraryDoctorUi())
    /** The workspace's own state: whether its window is open, the check it shows, and which page or pane stands. */
    internal val uiState: StateFlow<LibraryDoctorUi> = uiFlow.asStateFlow()

    /**
     * These three are set together by `setConfig` and cleared together when it is given null.
     */
    private var config: ServerConfig? = null
    private var api: LibraryDoctorClient? = null
    private var lastBaseKey: String? = null

    fun getSettingsStore(): SettingsStore = settings

    /**
     * Returns quietly when no server is signed in.
     */
    suspend fun sync() {
        val api = createApi() ?: return
        worker.startScan(api, store, httpCall)
    }

    /**
     * Returns the body only for HTTP 200. Any other status, or any exception, gives null.
     */
    suspend fun downloadBytes(url: String): ByteArray? {
        return try {
            httpCall(url, "RenleVo/1.0 ( https://player.example )")
                .takeIf { it.status == 200 }
                ?.body
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that it is not swallowed as a failed download.
            throw e
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns quietly without a server. The same callbacks that `applyAction` uses also handle
     * this matching.
     */
    suspend fun syncItems(artists: List<LibraryDoctorArtistImageCandidate>) {
        val repo = createSource() ?: return
        worker.matchTracks(artists, store, writeGate, httpCall, createCallbacks(repo))
    }

    fun setLogger(logger: (String) -> Unit) {
        this.logger = logger
    }

    /**
     * `instance` is set before the null check, so even signing out marks this holder as the last
     * one configured.
     */
    fun setConfig(server: ServerConfig?) {
        instance = this
        // Signing out drops the client and the key, so the next server always gets a new client.
        if (server == null) {
            config = null; api = null; lastBaseKey = null
            store.reset()
            return
        }
        val key = AccountUtils.buildKey(server.baseUrl, server.username)
        // The client is rebuilt only when the account key changes or no client exists. If only the
        // password, certificate or headers change under the same key, the existing client stays.
        if (key != lastBaseKey || api == null) {
            api = LibraryDoctorClient(server.baseUrl, server.username, server.password,
                TlsConfigurator.withClientCertificate(httpClient, server.clientCertificate, server.clientCertificatePassword), server.customHeaders)
            lastBaseKey = key
        }
        config = server
        store.updateRoot(server.baseUrl, server.username)
        check.configure(server.baseUrl, server.username, ApiHolder())
    }

    /**
     * `api` is captured when this is called, so a later `setConfig` does not change an object
     * already returned.
     */
    fun createSource(): LibraryRepository? {
        val server = serverProvider() ?: return null
        val client = api
        return object : LibraryRepository {
            override suspend fun findTracks(id: String): List<Track> = server.getAlbumWithSongs(id).second
            /**
             * Without a client, every id resolves to an empty map.
             */
            override suspend fun resolveNames(ids: List<String>): Map<String, String> = client?.fetchIdMap(ids) ?: emptyMap()
            override suspend fun scanStatus(): ScanStatus? = server.getScanStatus()
            /**
             * Starts a non-full scan and returns its result.
             */
            override suspend fun isScanning(): Boolean = server.startScan(fullScan = false)
        }
    }

    /**
     * Writes the open review's fixes in this holder's scope, so the write goes on while the review
     * sheet shows its progress and outcome instead.
     */
    fun applyAction(source: LibraryRepository) {
        // Runs in this holder's scope, so the write outlives the caller's composition.
        scope.launch { writeGate.writeFixes(createCallbacks(source)) }
    }

    /**
     * Pairs the current server with whatever client `setConfig` last built, which may be null.
     */
    fun createApi(): LibraryDoctorTrackSource? {
        val server = serverProvider() ?: return null
        return LibraryDoctorTrackSource(server, api)
    }

    /**
     * The write outcome goes to `processor` and each written lyric goes to `catalogue`. Scan
     * status and scan requests go straight to `source`.
     */
    fun createCallbacks(source: LibraryRepository): LibraryDoctorController.FixWriter =
        object : LibraryDoctorController.FixWriter {
            override suspend fun fetchScanStatus(): ScanStatus? = source.scanStatus()
            override suspend fun requestScan(): Boolean = source.isScanning()

            override fun reportOutcome(kind: LibraryFixRunner.RunKind, details: List<String>, status: ScanStatus?, isManual: Boolean) {
                processor.start(kind, details, status, isManual)
            }

            override fun onLyricsWritten(trackId: String, label: String, text: String) {
                catalogue.startVerification(trackId, label, text)
            }
        }

    private fun buildChecker(): LibraryDoctorScanner? {
        val service = serverProvider() ?: return null
        // A new scanner is built over the current server on every call.
        return LibraryDoctorScanner(SubsonicLibraryDoctorRepository(service))
    }

    // The poller's status source fails when the server gives no scan status.
    private fun buildStatusProvider(): ScanCompletionPoller? {
        // A missing status becomes an IOException rather than a null.
        val service = serverProvider() ?: return null
        return ScanCompletionPoller(scanStatus = {
            service.getScanStatus() ?: throw IOException("getScanStatus did not answer")
        })
    }

    private fun buildRemote(): ReleaseService {
        // One user agent, derived from `baseKey`, is shared by the lookup and the search.
        val key = LibraryDoctorPlanner.userAgent(baseKey)
        return object : ReleaseService {
            override suspend fun lookupRelease(mbid: String): LibraryDoctorRelease = aliases.fetchRelease(mbid, key)
            override suspend fun searchReleases(artist: String, album: String, trackCount: Int): List<LibraryDoctorRelease> = aliases.searchReleases(artist, album, trackCount, key)
        }
    }

    private fun buildTaskSource(): TrackSource? {
        val service = serverProvider() ?: return null
        // Uses the client as it stands when this is called.
        return LibraryDoctorRemoteSource(service, api)
    }

    private fun buildClient(): (suspend (String, String) -> RawResponse)? {
        return LibraryHttpFetcher.httpFetcher(httpClient)
    }

    /**
     * This is the data source that `setConfig` gives to `check`.
     */
    private inner class ApiHolder : LibraryDataSource {
        @Volatile
        private var cache: Pair<SubsonicApi, LibraryDoctorAlbumSource>? = null

        /**
         * Stops when `stopCheck` says so or when no server remains signed in.
         */
        override fun isStopped(): Boolean = stopCheck() || serverProvider() == null

        // Reuses the album source while the server instance stays the same.
        private fun getApi(): LibraryDoctorAlbumSource {
            val service = serverProvider() ?: throw IOException("Not signed in to a server.")
            // The cache is matched by identity (`===`), so any new server instance gets a fresh
            // album source.
            cache?.let { (cached, source) -> if (cached === service) return source }
            val source = LibraryDoctorAlbumSource(service)
            cache = service to source
            return source
        }

        override suspend fun fetchAlbums(offset: Int, size: Int): List<Album> = getApi().fetchAlbums(offset, size)

        override suspend fun fetchTracks(offset: Int, size: Int): List<Track> = getApi().fetchTracks(offset, size)

        override suspend fun fetchAlbumTracks(albumId: String): List<Track> = getApi().fetchAlbumTracks(albumId)
    }

    /**
     * Every request bumps `startToken`, so the observers see a new start.
     */
    fun beginRequest() = stateFlow.update { it.copy(loading = true, checkActive = false, startToken = it.startToken + 1) }
    /**
     * Does nothing unless a load is in progress, and clears the pause along with it.
     */
    fun finishLoading() = stateFlow.update { if (!it.loading) it else it.copy(loading = false, checkActive = false, paused = false) }
    /**
     * Bumps the token only when not already loading. With token 4 and nothing loading it becomes
     * 5; during a load it stays 4, so the scan joins the current start.
     */
    fun beginScan() = stateFlow.update {
        it.copy(loading = true, checkActive = true, startToken = if (it.loading) it.startToken else it.startToken + 1)
    }
    /**
     * Only `checkActive` is cleared here; `loading` is left as it was.
     */
    fun reset() = stateFlow.update { it.copy(checkActive = false) }
    fun setPaused(paused: Boolean) = stateFlow.update { it.copy(paused = paused) }
    /** The sidebar's Library Doctor ([app.renlevo.desktop.OpenWorkspaceRef]) opens the workspace's window; closing it closes it. */
    fun openWorkspace() = uiFlow.update { it.copy(isOpen = true, openToken = it.openToken + 1) }
    fun closeWorkspace() = uiFlow.update { it.copy(isOpen = false) }
    fun openOptions() = uiFlow.update { it.copy(showsOptions = true) }
    fun closeOptions() = uiFlow.update { it.copy(showsOptions = false) }
    fun setWriteHistoryVisible(visible: Boolean) = uiFlow.update { it.copy(showsHistory = visible) }
    /**
     * The lyrics and artist-images panes are mutually exclusive.
     */
    fun selectLyrics() = uiFlow.update { it.copy(showsLyrics = true, showsArtistImages = false) }
    fun selectArtistImages() = uiFlow.update { it.copy(showsLyrics = false, showsArtistImages = true) }
    /**
     * Choosing a check clears any error, cancellation or focused id left from before.
     */
    fun setCheck(check: LibraryDoctorCheck) {
        stateFlow.update { it.copy(check = check, error = false, checkingId = null, cancelled = false) }
        // The workspace shows the chosen check's findings in place of the lyrics or artist images pane.
        uiFlow.update { it.copy(selectedCheck = check, showsLyrics = false, showsArtistImages = false) }
    }
    /**
     * Failing and cancelling each clear the other flag and the focused id.
     */
    fun setFailed() = stateFlow.update { it.copy(error = true, checkingId = null, cancelled = false) }
    fun setCancelled() = stateFlow.update { it.copy(error = false, checkingId = null, cancelled = true) }
    /** Opens [check] directly for the given id. */
    fun startCheck(albumId: String, check: LibraryDoctorCheck) {
        // Only the first id that `AlbumIds.parse` yields is kept, and it is null when the parse
        // yields none.
        stateFlow.update { next ->
            next.copy(loading = true, check = check, error = false, checkingId = AlbumIds.parse(albumId).firstOrNull(),
                checkActive = false, cancelled = false, startToken = next.startToken + 1)
        }
        // Reads `stateFlow` after the update above, so `focusedAlbumId` matches the new
        // `checkingId`.
        uiFlow.update { it.copy(selectedCheck = check, focusedAlbumId = stateFlow.value.checkingId, showsLyrics = false, showsArtistImages = false) }
    }

    /** Refreshes [check] in the background. */
    fun refresh() {
        // Runs in this holder's scope and does not wait for the refresh.
        scope.launch { check.refresh() }
    }

    companion object {
        /**
         * Held in Compose state, so composables that read `instance` recompose when `setConfig`
         * replaces it.
         */
        private val currentState: MutableState<LibraryDoctorState?> = mutableStateOf(null)

        /** The state last configured through [setConfig], or null. */
        var instance: LibraryDoctorState?
            get() = currentState.value
            private set(value) {
                currentState.value = value
            }
    }
}
