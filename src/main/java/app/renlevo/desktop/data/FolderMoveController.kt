/*
 * Moves the downloaded files from the current download root into a target folder and records that
 * target in DownloadFolderStore. startMove checks its preconditions on the calling thread, setting
 * Failed or Finished and returning early when one blocks or shortcuts the move. Otherwise it
 * launches the work on the IO dispatcher: it probes each file's size in both folders, builds a
 * DownloadMovePlan, and hands the plan to FolderCopier with a cancel check, a progress callback
 * and a persist callback. Progress and results reach the UI through state. store.setMoving is set
 * before the launch and cleared after the work ends.
 */
package app.renlevo.desktop.data

import app.renlevo.android.model.DownloadMovePlan
import app.renlevo.android.model.DownloadMoveProgress
import app.renlevo.android.model.FolderCopier
import app.renlevo.android.model.MoveOutcome
import app.renlevo.android.model.NioFileSystem
import java.nio.file.Files
import java.nio.file.Path
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Moves the existing downloads into a newly chosen folder and remembers the choice. A move is
 * refused while [DesktopDownloads] is not idle; this controller owns only the file moving and
 * the UI state.
 */
class FolderMoveController(
    private val store: DownloadFolderStore,
    private val downloads: DesktopDownloads,
    private val scope: CoroutineScope,
) {
    /** Where the moved downloads should end up. */
    sealed interface MoveTarget {
        /** The default location. */
        data object DefaultFolder : MoveTarget

        /**
         * An explicit folder, which persistTarget saves with store.setChoice; DefaultFolder
         * instead clears the stored choice.
         */
        data class Chosen(val path: Path) : MoveTarget
    }

    /**
     * Starts at Idle and is Moving only while background work runs. Finished and Failed stay until
     * reset or the next startMove replaces them.
     */
    sealed interface MoveState {
        data object Idle : MoveState

        data class Moving(val progress: DownloadMoveProgress) : MoveState

        data class Finished(val message: String) : MoveState

        data class Failed(val message: String) : MoveState
    }

    private val mutableState = MutableStateFlow<MoveState>(MoveState.Idle)
    val state: StateFlow<MoveState> = mutableState.asStateFlow()

    /**
     * Set by cancel and cleared at the start of each move, so a cancel requested before a move
     * begins does not affect that move.
     */
    private val cancelRequested = AtomicBoolean(false)

    /**
     * Derived from state, so it is the only guard against starting a second move or resetting one
     * that is still running.
     */
    val isMoving: Boolean get() = mutableState.value is MoveState.Moving

    fun cancel() {
        cancelRequested.set(true)
    }

    /** Drops a terminal state. A move in flight is left running. */
    fun reset() {
        if (!isMoving) mutableState.value = MoveState.Idle
    }

    fun startMove(target: MoveTarget) {
        if (isMoving) return

        if (!downloads.isIdle) {
            // Files are moved directly, so never while downloads are running.
            mutableState.value = MoveState.Failed("Wait until the running downloads finish, then try again.")
            return
        }

        val destination = when (target) {
            is MoveTarget.Chosen -> target.path
            // The default root is created if it is missing. A failure to create it is swallowed
            // here and then caught by the isDirectory check below.
            MoveTarget.DefaultFolder -> store.defaultRoot.also { runCatching { Files.createDirectories(it) } }
        }

        if (!Files.isDirectory(destination)) {
            // Fail before touching anything: no folder means nothing to move into.
            mutableState.value = MoveState.Failed("The move stopped and nothing was changed: $destination is not a folder")
            return
        }

        val source = store.currentRoot().resolvedPath
        if (source == null) {
            // No current folder to copy from: keep the choice without moving any files.
            persistTarget(target)
            mutableState.value = MoveState.Finished("Download folder changed. The files in the old folder were not moved.")
            return
        }

        // The names are read once, before the launch, so the plan and filesTotal cover exactly
        // this list.
        val names = downloads.downloadedFileNames
        cancelRequested.set(false)
        store.setMoving(true)
        // bytesTotal starts at 0 because sizes are only known after the background probe. Progress
        // reported by FolderCopier replaces this first value.
        mutableState.value = MoveState.Moving(
            DownloadMoveProgress(filesDone = 0, filesTotal = names.size, bytesDone = 0L, bytesTotal = 0L),
        )

        println("[downloads] relocation start: ${names.size} files $source -> $destination")

        scope.launch(Dispatchers.IO) {
            val outcome = try {
                val sourceSizes = HashMap<String, Long>()
                val targetSizes = HashMap<String, Long>()
                // A size is recorded only when getSize returns non-null, so a name missing from a
                // map is one whose size could not be read in that folder.
                names.forEach { name ->
                    NioFileSystem.getSize(source.resolve(name))?.let { sourceSizes[name] = it }
                    NioFileSystem.getSize(destination.resolve(name))?.let { targetSizes[name] = it }
                }
                val plan = DownloadMovePlan.plan(names, sourceSizes, targetSizes)
                // The new folder is saved only when FolderCopier invokes the persist callback, not
                // by this controller directly. The progress callback only writes state while it is
                // still Moving.
                FolderCopier.execute(
                    plan,
                    source,
                    destination,
                    NioFileSystem,
                    { cancelRequested.get() },
                    { progress ->
                        if (isMoving) mutableState.value = MoveState.Moving(progress)
                    },
                    { persistTarget(target) },
                )
            } catch (throwable: Throwable) {
                // Any throwable, including one from size probing or planning, becomes a Failed
                // outcome carrying its message, or its class name when the message is null.
                MoveOutcome.Failed(throwable.message ?: throwable::class.java.simpleName)
            }

            // Cleared whatever the outcome of the move.
            store.setMoving(false)

            println("[downloads] relocation end: $outcome")

            mutableState.value = when (outcome) {
                is MoveOutcome.Moved -> {
                    // The suffix appears only when sourcesKept is non-empty and reports its size;
                    // for example, two kept files end the message with ": 2".
                    val suffix = if (outcome.sourcesKept.isEmpty()) {
                        ""
                    } else {
                        ". Originals kept in the old folder because their copy could not be checked: ${outcome.sourcesKept.size}"
                    }
                    MoveState.Finished("Downloads moved: ${outcome.moved}$suffix")
                }
                // Cancellation is reported as Finished rather than Failed, since the files stay
                // where they were.
                MoveOutcome.Cancelled -> MoveState.Finished("Move cancelled. Your downloads stay in the current folder.")
                is MoveOutcome.Failed -> MoveState.Failed("The move stopped and nothing was changed: ${outcome.reason}")
            }
        }
    }

    /**
     * Called on the no-source path in startMove and from the copier's callback during a move.
     */
    private fun persistTarget(target: MoveTarget) {
        when (target) {
            MoveTarget.DefaultFolder -> store.clearChoice()
            is MoveTarget.Chosen -> store.setChoice(target.path)
        }
    }
}
