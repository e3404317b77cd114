package app.renlevo.desktop.librarydoctor

import java.io.IOException
import java.nio.file.Path
import kotlin.jvm.Throws

/**
 * Moves a file to the operating system's trash and returns the path it was moved to.
 */
interface TrashProvider {
    @Throws(IOException::class, TrashMoveException::class)
    fun moveToTrash(source: Path): Path?

    /** Throws [IOException] if this trash mechanism cannot be used for [path]; no-op by default. */
    @Throws(IOException::class)
    fun checkUsable(path: Path) {}

    /** Clears what the trash keeps about [path] once it has been moved back out; no-op by default. */
    fun checkPath(path: Path) {}

    companion object {
        /**
         * Selects the trash mechanism for [osName] (defaults to the live `os.name`): [TrashMover]
         * on Linux, [SystemTrash] everywhere else.
         */
        fun forOsName(osName: String? = System.getProperty("os.name")): TrashProvider {
            // A null os.name becomes empty and selects SystemTrash. The match is a
            // case-insensitive substring, so "Linux" matches.
            val normalized = osName.orEmpty().lowercase()
            return if (normalized.contains("linux")) TrashMover.forHome() else SystemTrash
        }
    }
}
