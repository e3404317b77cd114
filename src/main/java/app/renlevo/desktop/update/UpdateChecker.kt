package app.renlevo.desktop.update

import app.renlevo.desktop.licensing.LemonSqueezyLicenses
import app.renlevo.desktop.licensing.LicenseManager
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Drives the in-app updater: checks an update manifest for a newer release,
 * downloads and verifies the installer, and queues it to run when the app
 * exits. The current state is exposed as [status].
 *
 * The manifest URL, fetcher, downloader, verifier, launcher and exit hook are
 * injected, so the machinery can run without a real network or installer.
 */
class UpdateChecker internal constructor(
    private val scope: CoroutineScope,
    private val currentVersion: String,
    private val manifestUrl: String = Companion.resolveManifestUrl(),
    private val fetchManifest: (String) -> String?,
    private val download: (UpdateManifest, (Float) -> Unit) -> UpdateDownloader.DownloadResult,
    private val verify: (File, UpdateManifest) -> Boolean = { file, m ->
        UpdateDownloader.verify(file, m.installerSize, m.installerSha256)
    },
    private val launcher: () -> File = { UpdateLauncher.findExecutable() },
    private val runOnExit: (() -> Unit) -> Unit = { hook ->
        Runtime.getRuntime().addShutdownHook(Thread { hook() })
    },
    private val startDetached: (List<String>) -> Unit =
        UpdateLauncher.starter,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    private val statusFlow = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val status: StateFlow<UpdateState> = statusFlow.asStateFlow()

    /** Set by [markBusy]; cleared when a download starts. */
    private val busyFlow = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = busyFlow.asStateFlow()

    /** Clock time of the last automatic check, or null if none ran yet. Gates
     *  when the next automatic check fires. */
    private var lastCheckMillis: Long? = null

    private var job: Job? = null

    /**
     * Invoked once the installer has been queued, when [downloadUpdate] was
     * given no callback of its own. Volatile: written and read from different
     * threads.
     */
    @Volatile
    private var onExit: (() -> Unit)? = null

    fun setOnExit(hook: () -> Unit) {
        onExit = hook
    }

    /** Starts the automatic check loop: a first attempt after a short delay,
     *  then one attempt per retry interval. Idempotent. */
    fun start() {
        // A second call keeps the existing loop instead of starting another.
        if (job != null) return
        job = scope.launch {
            delay(INITIAL_DELAY_MILLIS)
            checkIfDue()
            while (true) {
                delay(RETRY_INTERVAL_MILLIS)
                checkIfDue()
            }
        }
    }

    /**
     * Runs an automatic check if the cooldown has elapsed since the last one
     * and no update is pending or in progress. Returns true when a check ran.
     * Only an available update is surfaced; "no update" and failures stay quiet.
     */
    private suspend fun checkIfDue(): Boolean {
        val now = clock()
        val last = lastCheckMillis
        // Runs at most once per cooldown: with a 24 h cooldown and hourly attempts, a check at
        // hour 0 skips the attempts at hours 1 to 23 and runs again at hour 24. A clock that moves
        // backwards gives a negative difference, so the attempt is skipped.
        if (last != null && now - last < COOLDOWN_MILLIS) return false
        val status = statusFlow.value
        if (status !is UpdateState.Idle && status !is UpdateState.UpToDate &&
            status !is UpdateState.CheckFailed
        ) {
            return false
        }
        // Recorded before fetching, so a failed or empty check still starts a full cooldown.
        lastCheckMillis = now
        val manifest = resolveManifest().getOrNull()
        // A failure or "not newer" leaves the status unchanged.
        if (manifest != null) statusFlow.value = UpdateState.Available(manifest)
        return true
    }

    /**
     * A manual "Check for updates": surfaces the result as
     * [UpdateState.Available], [UpdateState.UpToDate] or
     * [UpdateState.CheckFailed], unless a check, download or install is
     * already in flight.
     */
    fun checkNow() {
        val current = statusFlow.value
        if (current is UpdateState.Checking || current is UpdateState.Downloading ||
            current is UpdateState.Installing
        ) return
        // Set before launching so that a second call made while this one is running returns early.
        statusFlow.value = UpdateState.Checking
        scope.launch {
            val manifest = resolveManifest()
            // Failure and success-with-null are kept apart: only failure means CheckFailed.
            statusFlow.value = if (manifest.isFailure) {
                UpdateState.CheckFailed
            } else {
                manifest.getOrNull()?.let { UpdateState.Available(it) } ?: UpdateState.UpToDate
            }
        }
    }

    fun markBusy() { busyFlow.value = true }

    /**
     * Downloads the offered update, verifies it, and queues the installer to
     * start when the app exits ([UpdateState.Installing]). Afterwards
     * [onStarted] is invoked, or [onExit] when no callback was given.
     * Accepted from an available update, a failed verification or a failed
     * download.
     */
    fun downloadUpdate(onStarted: (() -> Unit)? = null) {
        // In any other state the call returns without changing anything.
        val manifest = when (val s = statusFlow.value) {
            is UpdateState.Available -> s.manifest
            is UpdateState.NotVerified -> s.manifest
            is UpdateState.DownloadFailed -> s.manifest
            else -> return
        }
        // Starting a download clears the flag set by markBusy.
        busyFlow.value = false
        statusFlow.value = UpdateState.Downloading(manifest, 0f)
        scope.launch {
            // Progress callbacks arrive on the IO pool. Each one replaces the whole Downloading
            // state with the new fraction.
            val result = withContext(io) { download(manifest) { p -> statusFlow.value = UpdateState.Downloading(manifest, p) } }
            // NotVerified is tested before the null check, so it wins over DownloadFailed. Every
            // other non-Ready result becomes DownloadFailed.
            val installer = (result as? UpdateDownloader.DownloadResult.Ready)?.installer
            if (result is UpdateDownloader.DownloadResult.NotVerified) {
                statusFlow.value = UpdateState.NotVerified(manifest)
                return@launch
            }
            if (installer == null) {
                statusFlow.value = UpdateState.DownloadFailed(manifest)
                return@launch
            }
            // A file that fails verification is deleted and never launched.
            if (!withContext(io) { verify(installer, manifest) }) {
                installer.delete()
                statusFlow.value = UpdateState.NotVerified(manifest)
                return@launch
            }
            // The command is built before the Installing state is set, so the hook receives a
            // fixed argument list.
            val launch = UpdateLauncher.buildRestartCommand(installer, launcher())
            statusFlow.value = UpdateState.Installing(manifest)
            // The installer is started on exit; a failure to start it is ignored.
            runOnExit {
                // Any exception from starting the installer is swallowed inside the exit hook.
                runCatching { startDetached(launch) }
            }
            (onStarted ?: onExit)?.invoke()
        }
    }

    /** Resolves the manifest on the IO pool; a success carries the manifest iff it's newer. */
    private suspend fun resolveManifest(): Result<UpdateManifest?> = withContext(io) {
        // A thrown fetch and a null body both become the "no manifest" failure.
        val json = runCatching { fetchManifest(manifestUrl) }.getOrNull()
            ?: return@withContext Result.failure(IllegalStateException("no manifest"))
        val manifest = UpdateManifest.parse(json)
            ?: return@withContext Result.failure(IllegalStateException("manifest rejected"))
        // An older or equal version is a success carrying null, which callers report as up to date
        // rather than failed.
        Result.success(manifest.takeIf { VersionComparator.isNewerThan(it.version, currentVersion) })
    }

    companion object {
        /** Wait after launch before the first automatic check. */
        private val INITIAL_DELAY_MILLIS: Long = TimeUnit.SECONDS.toMillis(15)
        /** Minimum time between two automatic checks. */
        private val COOLDOWN_MILLIS: Long = TimeUnit.HOURS.toMillis(24)
        /** Interval between automatic check attempts. */
        private val RETRY_INTERVAL_MILLIS: Long = TimeUnit.HOURS.toMillis(1)

        /** Factory: the update checker for [scope] with the production
         *  downloader, or null when [LicenseManager.isValidKey] rejects
         *  [licenseKey], which defaults to the `os.name` system property. */
        fun create(
            scope: CoroutineScope,
            currentVersion: String,
            licenseKey: String? = System.getProperty("os.name"),
        ): UpdateChecker? {
            if (!LicenseManager.isValidKey(licenseKey)) return null
            // Derives a client from the shared licensing client with only the read timeout raised
            // to 60 s.
            val client = LemonSqueezyLicenses.client().newBuilder()
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
            val downloader = UpdateDownloader(client)
            return UpdateChecker(
                scope = scope,
                currentVersion = currentVersion,
                fetchManifest = downloader::fetchText,
                download = { m, p -> downloader.download(m, UpdateLauncher.updateDir(), p) },
            )
        }

        /**
         * Resolves the update-manifest URL: a non-blank value from [property]
         * (the `renlevo.updateManifest` system property) wins, otherwise a
         * non-blank [envVar] (`RENLEVO_UPDATE_MANIFEST`), otherwise the
         * built-in URL.
         */
        fun resolveManifestUrl(
            property: String? = System.getProperty("renlevo.updateManifest"),
            envVar: String? = System.getenv("RENLEVO_UPDATE_MANIFEST"),
        ): String {
            // Blank values are skipped: a property of "  " with the environment variable set
            // yields the environment variable.
            if (!property.isNullOrBlank()) return property
            if (!envVar.isNullOrBlank()) return envVar
            return "https://updates.example/windows/latest.json"
        }
    }
}
