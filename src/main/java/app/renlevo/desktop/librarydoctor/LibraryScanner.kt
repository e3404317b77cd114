package app.renlevo.desktop.librarydoctor

import app.renlevo.android.api.librarydoctor.LibraryDoctorBackend
import app.renlevo.android.api.librarydoctor.LibraryDoctorLyricsProgress
import app.renlevo.android.api.librarydoctor.LibraryDoctorScan
import app.renlevo.android.api.librarydoctor.LibraryDoctorScanState
import app.renlevo.android.api.librarydoctor.LocalLibraryException
import app.renlevo.android.api.librarydoctor.LyricsLibraryScanner
import app.renlevo.android.api.librarydoctor.LyricsState
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The Library Doctor local lyrics scan, run on [scope] rather than on the caller's coroutine, with
 * its progress, count and error exposed as state flows.
 */
class LibraryScanner(
    private val scope: CoroutineScope,
) {
    private val loadingState = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = loadingState.asStateFlow()

    private val resultState = MutableStateFlow<LibraryDoctorLyricsProgress?>(null)
    val results: StateFlow<LibraryDoctorLyricsProgress?> = resultState.asStateFlow()

    private val countState = MutableStateFlow<Int?>(null)
    val count: StateFlow<Int?> = countState.asStateFlow()

    private val errorState = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = errorState.asStateFlow()

    private var job: Job? = null

    fun cancel() {
        job?.cancel()
    }

    /**
     * Reads what is attached and searches the server for its lyrics. `null` means a scan was
     * already running, the music folder could not be opened, or the search failed; the reason for
     * the last two is put in [error].
     */
    suspend fun scan(backend: LibraryDoctorBackend, root: LibraryRootState): LyricsState? {
        // loading is shared with open, so a scan and an open never run together. A refused call
        // leaves error as it was.
        if (loadingState.value) return null
        errorState.value = null
        val rootDirectory: Path? = root.getRootDirectory()
        if (rootDirectory == null) {
            errorState.value = "The music folder could not be opened. Connect the disk or share that holds it, or choose it again."
            return null
        }
        // loading is set only after the folder resolves, so the early return above needs no reset.
        loadingState.value = true
        resultState.value = null

        val request = LibraryDoctorScan(
            backend,
            LibraryFileResolver(rootDirectory),
        )

        val outcomeDeferred = CompletableDeferred<Result<LyricsState>>()
        // Runs on scope, not the caller's coroutine. Coroutine cancellation on the JVM throws
        // java.util.concurrent.CancellationException, so cancel() lands in the matching catch
        // below.
        val job = scope.launch(Dispatchers.IO) {
            try {
                // Progress is published only while loading is true, so a callback arriving after
                // the finally block has cleared results cannot put stale progress back.
                outcomeDeferred.complete(Result.success(request.scan { progress ->
                    if (loadingState.value) resultState.value = progress
                }))
            } catch (e: CancellationException) {
                // A cancelled scan completes with a finished result rather than an error.
                outcomeDeferred.complete(Result.success(LyricsState().apply { finished = true }))
            } catch (e: Exception) {
                // Failures go back through the deferred as a Result, so the awaiting caller
                // reports them rather than the scope.
                outcomeDeferred.complete(Result.failure(e))
            }
        }
        // Kept only so cancel() can reach the running scan. It is cleared when the call ends.
        this.job = job

        return try {
            val outcome = outcomeDeferred.await()
            outcome.onFailure { failure ->
                errorState.value = messageFor(failure)
            }
            // The result built on cancellation has isFinished set, so a cancelled scan leaves the
            // previous count in place.
            outcome.getOrNull()?.also { result ->
                if (!result.finished) countState.value = result.countResolved()
            }
        } finally {
            // This runs even when await is cancelled, so loading never stays true and blocks every
            // later scan or open.
            job.cancel()
            loadingState.value = false
            resultState.value = null
            this.job = null
        }
    }

    /**
     * Opens what is attached at the music folder. `null` means a scan or open was already running,
     * the music folder could not be opened, or opening failed; the reason for the last two is put
     * in [error].
     */
    suspend fun open(backend: LibraryDoctorBackend, root: LibraryRootState): LibraryDoctorScanState? {
        // Shares the loading guard with scan, so the two exclude each other.
        if (loadingState.value) return null
        errorState.value = null
        val rootDirectory: Path? = root.getRootDirectory()
        if (rootDirectory == null) {
            errorState.value = "The music folder could not be opened. Connect the disk or share that holds it, or choose it again."
            return null
        }
        loadingState.value = true
        resultState.value = null

        val request = LyricsLibraryScanner(
            backend,
            LibraryFileResolver(rootDirectory),
        )

        val outcomeDeferred = CompletableDeferred<Result<LibraryDoctorScanState>>()
        val job = scope.launch(Dispatchers.IO) {
            try {
                outcomeDeferred.complete(Result.success(request.scanLibrary { progress ->
                    if (loadingState.value) resultState.value = progress
                }))
            } catch (e: CancellationException) {
                outcomeDeferred.complete(Result.success(LibraryDoctorScanState().apply { finished = true }))
            } catch (e: Exception) {
                outcomeDeferred.complete(Result.failure(e))
            }
        }
        this.job = job

        return try {
            val outcome = outcomeDeferred.await()
            outcome.onFailure { failure ->
                errorState.value = messageFor(failure)
            }
            outcome.getOrNull()
        } finally {
            job.cancel()
            loadingState.value = false
            resultState.value = null
            this.job = null
        }
    }

    companion object {
        fun messageFor(failure: Throwable): String = when (failure) {
            is LocalLibraryException ->
                "The search reads your server, and the library shows only what is on this device right now. Try again once it shows your server."
            else -> {
                // Exceptions may carry no message, so the class name is shown instead.
                val message = failure.message ?: failure::class.java.simpleName
                "Your server did not answer the search: $message"
            }
        }
    }
}
