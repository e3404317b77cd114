package app.renlevo.desktop.data

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.api.sync.Database
import app.renlevo.android.api.sync.LibraryRepository
import app.renlevo.android.api.sync.LibrarySourceFactory
import app.renlevo.android.api.sync.LibrarySyncService
import app.renlevo.android.api.sync.LibrarySyncState
import app.renlevo.android.api.sync.SqliteDatabase
import app.renlevo.android.api.sync.StoreCallbacks
import app.renlevo.android.api.sync.StoreResult
import app.renlevo.android.api.sync.SyncFlags
import app.renlevo.android.model.ArtworkPrefetch.Outcome as AndroidCoverSyncStatus
import app.renlevo.android.model.offline.SourceSelector
import app.renlevo.desktop.ArtworkCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import org.sqlite.SQLiteDataSource
import java.io.File
import java.io.FileInputStream
import java.util.Properties

/**
 * Desktop state-host for library sync.
 *
 * Wraps [LibrarySyncService] with the JVM glue it needs: the JDBC sqlite
 * [Database] store, the prefs file holding the sync flags, and the per-user
 * directory.
 */
class LibrarySyncController(
    scope: CoroutineScope,
    /** Latest client, re-resolved on each call. */
    private val clientProvider: () -> SubsonicApi?,
    /** Whether the network link is currently unmetered; queried on each check. */
    isUnmetered: () -> Boolean,
    coverUrl: (String, Int) -> String?,
    /** Root directory the per-user store lives under. */
    directory: () -> File = { defaultDirectory() },
    /** The prefs file holding the sync flags. */
    private val prefsFileProvider: () -> File = { defaultPrefsFile() },
) {

    /** [SyncFlags] backed by the prefs file. */
    private val settings: SyncFlags = object : SyncFlags {
        override var isPaused: Boolean
            get() = readFlag(KEY_ENABLED, false)
            set(value) = writeFlag(KEY_ENABLED, value)
        override var isWifiOnly: Boolean
            get() = readFlag(KEY_COVERS, true)
            set(value) = writeFlag(KEY_COVERS, value)
    }

    // Serialises access to the prefs file so a read never sees a half-written file from a
    // concurrent write on this instance.
    private val lock = Any()

    private fun loadProps(): Properties {
        val p = Properties()
        // A missing or unreadable prefs file leaves the Properties empty, so every flag falls back
        // to its default.
        runCatching { FileInputStream(prefsFileProvider()).use { p.load(it) } }
        return p
    }

    private fun readFlag(key: String, default: Boolean): Boolean = synchronized(lock) {
        // Only the exact strings "true" and "false" are accepted; any other stored value counts as
        // absent and yields the default.
        loadProps().getProperty(key)?.toBooleanStrictOrNull() ?: default
    }

    private fun writeFlag(key: String, value: Boolean) {
        synchronized(lock) {
            // The file is re-read before setting one key, so the other flag already on disk is
            // written back unchanged. Holding the lock makes this read-modify-write one step
            // against other reads and writes on this instance.
            val p = loadProps().also { it.setProperty(key, value.toString()) }
            // A failed write is swallowed. Later reads then return whatever the file held before,
            // or the default.
            runCatching {
                prefsFileProvider().also { it.parentFile?.mkdirs() }
                    .outputStream()
                    .use { p.store(it, "RenleVo library sync (#503142)") }
            }
        }
    }

    private val service = LibrarySyncService(
        scope = scope,
        settings = settings,
        directoryProvider = directory,
        createStore = { file -> createStore(file) },
        createCoordinator = { source ->
            // Coordinate with the disk cover cache.
            StoreCallbacks(
                isAllowed = { settings.isWifiOnly && isUnmetered() },
                hasOnDisk = { itemId -> ArtworkCache.hasDiskCover(itemId, retryDelay) },
                store = { itemId ->
                    when (ArtworkCache.prefetchToDisk(itemId, retryDelay, coverUrl)) {
                        // This when is used as an expression without an else, so every cover
                        // status must be mapped here for it to compile.
                        AndroidCoverSyncStatus.STORED -> StoreResult.STORED
                        AndroidCoverSyncStatus.MISSING -> StoreResult.MISSING
                        AndroidCoverSyncStatus.UNAVAILABLE -> StoreResult.UNAVAILABLE
                    }
                },
            )
        },
    )

    val state: StateFlow<LibrarySyncState>
        get() = service.state

    // An empty id stands for "signed out". store(), offlineStore() and isEnabled() all test for it
    // and return null or false.
    private fun userId(): String = clientProvider()?.cacheKey ?: ""

    /** Start indexing the library for the current account. */
    fun start() {
        // When signed out this is a no-op and the service is never called.
        val client = clientProvider() ?: return
        service.start(LibrarySourceFactory.create(client))
    }

    /** Stop sync for the current account. */
    fun stop() {
        val client = clientProvider() ?: return
        service.stop(LibrarySourceFactory.create(client))
    }

    /** Apply the library-sync setting for the current account. */
    fun setEnabled(enabled: Boolean) {
        val client = clientProvider() ?: return
        service.setEnabled(enabled, LibrarySourceFactory.create(client))
    }

    /** Apply the covers setting for the current account. */
    fun setWifiOnly(wifiOnly: Boolean) {
        val client = clientProvider() ?: return
        service.setWifiOnly(wifiOnly, LibrarySourceFactory.create(client))
    }

    /** The current account's item store, or null when signed out. */
    fun store(): LibraryRepository? = userId().takeIf { it.isNotEmpty() }?.let { service.storeFor(it) }

    /** The current account's offline-lookup store, or null when signed out. */
    fun offlineStore(): LibraryRepository? =
        userId().takeIf { it.isNotEmpty() }?.let { service.offlineStoreFor(it) }

    /** Whether sync is enabled for the current account. */
    fun isEnabled(): Boolean = userId().let { it.isNotEmpty() && service.isEnabled(it) }

    /**
     * The local/network [SourceSelector] policy applied to the current
     * account: allowed to fetch missing covers right now?
     */
    fun isAllowed(wifiOnly: Boolean, isUnmetered: Boolean): Boolean =
        SourceSelector.isAllowed(wifiOnly, isUnmetered, isEnabled())

    companion object {
        /** Retry delay handed to [ArtworkCache] for cover lookups. */
        val retryDelay: Int
            get() = 400

        // Prefs keys for the sync flags.
        private const val KEY_ENABLED = "app.renlevo.librarySync.enabled"
        private const val KEY_COVERS = "app.renlevo.librarySync.covers"

        /** Default on-disk root: a `RenleVo-LibrarySync` dir under the app state dir. */
        private fun defaultDirectory(): File =
            AppDirectories.stateDir().resolve("RenleVo-LibrarySync").toFile()

        /** Default prefs file for the sync flags, under the app data dir. */
        private fun defaultPrefsFile(): File =
            AppDirectories.dataDir().resolve("library-sync.properties").toFile()

        /** Opens a per-user sqlite file over JDBC as the store [Database]. */
        fun createStore(databaseFile: File): Database {
            // Make sure the parent directory exists.
            databaseFile.parentFile?.mkdirs()
            // Each call opens a fresh JDBC connection on the given file. The returned Database
            // owns that connection.
            val connection = SQLiteDataSource()
                .apply { url = "jdbc:sqlite:" + databaseFile.absolutePath }
                .connection
            return SqliteDatabase(connection)
        }
    }
}
