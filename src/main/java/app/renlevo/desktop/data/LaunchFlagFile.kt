/*
 * Stores a flag as an empty file in the cache directory, which create writes, delete removes and
 * exists checks.
 */
package app.renlevo.desktop.data

import java.nio.file.Files
import java.nio.file.Path

// marker file whose presence acts as a flag; all I/O failures are swallowed
object LaunchFlagFile {

    private fun markerPath(): Path = AppDirectories.cacheDir().resolve("frosted-launch")

    /**
     * Any failure reads as false, so an unreadable flag counts as unset.
     */
    fun exists(): Boolean = try {
        Files.isRegularFile(markerPath())
    } catch (_: Throwable) {
        false
    }

    fun create() {
        try {
            // Without the parent directory the write would fail and the flag would silently not be
            // set.
            Files.createDirectories(markerPath().parent)
            Files.write(markerPath(), ByteArray(0))
        } catch (_: Throwable) {
        }
    }

    fun delete() {
        try {
            Files.deleteIfExists(markerPath())
        } catch (_: Throwable) {
        }
    }
}
