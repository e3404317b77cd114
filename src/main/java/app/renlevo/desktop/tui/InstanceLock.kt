package app.renlevo.desktop.tui

import app.renlevo.desktop.data.AppDirectories
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/**
 * Singleton-instance guard: a file lock in the state directory, with the holder's pid
 * written into the lock file.
 */
object InstanceLock {

    sealed interface LockState {
        data object Acquired : LockState
        data class AlreadyRunning(val pid: Long?) : LockState
    }

    /**
     * The channel stays open while the lock is held, because closing a FileChannel releases its
     * locks.
     */
    private var channel: FileChannel? = null
    private var lock: FileLock? = null

    fun acquire(): LockState {
        val lockFile = AppDirectories.stateDir().resolve("renlevo.lock")
        val opened = runCatching {
            Files.createDirectories(lockFile.parent)
            FileChannel.open(
                lockFile,
                StandardOpenOption.CREATE,
                StandardOpenOption.READ,
                StandardOpenOption.WRITE,
            )
        }.getOrNull()
        // Fail open: if the lock file cannot be opened, the app still starts.
        val ch = opened ?: return LockState.Acquired
        // tryLock gives null when another process holds the lock. A repeat acquire in this process
        // throws instead, which also maps to null, and the pid check then returns Acquired.
        val attempt = runCatching { ch.tryLock() }
        val got = attempt.getOrNull()
        if (got == null) {
            val pid = readPid(lockFile)
            runCatching { ch.close() }
            // Only a live process other than this one counts as already running. A lock held by
            // another process whose pid cannot be read yet also counts.
            val live = (pid == null && attempt.isSuccess) ||
                (pid != null && pid != ProcessHandle.current().pid() &&
                    ProcessHandle.of(pid).map { it.isAlive }.orElse(false))
            return if (live) LockState.AlreadyRunning(pid) else LockState.Acquired
        }
        // The pid is informational; the lock is held whether or not this write succeeds.
        runCatching {
            // Truncate first so a shorter pid leaves no digits behind, e.g. "123" over "98765"
            // would read "12365".
            ch.truncate(0)
            ch.write(ByteBuffer.wrap(ProcessHandle.current().pid().toString().toByteArray()))
            ch.force(true)
        }
        channel = ch
        lock = got
        // Each successful acquire registers another hook. The extra release() calls do nothing.
        Runtime.getRuntime().addShutdownHook(Thread({ release() }, "renlevo-lock-release"))
        return LockState.Acquired
    }

    fun release() {
        runCatching { lock?.release() }
        runCatching { channel?.close() }
        lock = null
        channel = null
    }

    private fun readPid(path: Path): Long? =
        runCatching { Files.readString(path).trim().toLongOrNull() }.getOrNull()
}
