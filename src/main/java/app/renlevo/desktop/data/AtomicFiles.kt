package app.renlevo.desktop.data

import java.io.IOException
import java.io.OutputStream
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.FileAttribute
import java.nio.file.attribute.PosixFilePermissions
import kotlin.io.use

/**
 * Reading and atomic writing of files for the file-backed stores in this package.
 *
 * [writeAtomically] writes the full contents to a temporary file in the same directory first,
 * then atomically renames it over the target path. The data on disk is therefore always
 * either the complete previous version or the complete new version, never a mixture.
 */
internal object AtomicFiles {
    /**
     * Reads the file at [path] as UTF-8 text, or null if it does not exist or cannot be read,
     * so a missing or corrupt file falls back to defaults instead of throwing.
     */
    fun readText(path: Path): String? =
        try {
            // A directory or missing path gives null. Bytes that are not valid UTF-8 make
            // readString throw, and that also ends as null.
            if (Files.isRegularFile(path)) Files.readString(path, StandardCharsets.UTF_8) else null
        } catch (_: Exception) {
            // Catches Exception, not Throwable, so errors such as OutOfMemoryError still
            // propagate.
            null
        }

    /**
     * Writes [text] to [path] atomically (see class doc). Never partially overwrites [path] itself.
     * With `privateFile = true` the file is created owner-only (0600) on POSIX filesystems;
     * otherwise the default umask applies.
     */
    fun writeText(
        path: Path,
        text: String,
        privateFile: Boolean = false,
    ) = writeAtomically(path, privateFile = privateFile) { out -> out.write(text.toByteArray(StandardCharsets.UTF_8)) }

    /**
     * Streams [write]'s [OutputStream] straight to a temp file in the target's own directory, then
     * atomically renames it over [path] -- never partially overwriting the real target file itself.
     * A crash or error mid-[write] leaves at most an orphaned `*.tmp` file, never a corrupted [path].
     */
    fun writeAtomically(
        path: Path,
        privateFile: Boolean,
        write: (OutputStream) -> Unit,
    ) {
        // Making the path absolute gives a bare name like "window.json" a parent, the working
        // directory, instead of null.
        val target = path.toAbsolutePath()
        val parent =
            target.parent
                ?: throw IOException("Cannot write to a path with no parent directory: $path")
        ensureDirectory(parent, privateFile)

        // The temp file sits beside the target because an atomic rename only works within one file
        // store. Its name looks like "window.json.<random>.tmp".
        val temp =
            Files.createTempFile(
                parent,
                "${target.fileName}.",
                ".tmp",
                *fileAttributes(parent, privateFile),
            )
        try {
            // WRITE without TRUNCATE is enough because the temp file was just created empty.
            FileChannel.open(temp, StandardOpenOption.WRITE).use { channel ->
                val out = Channels.newOutputStream(channel)
                write(out)
                out.flush()
                // fsync the file's data before the rename publishes it.
                channel.force(true)
            }
            // If atomic rename is unsupported, this throws AtomicMoveNotSupportedException rather
            // than copying, and the catch below handles it.
            Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (t: Throwable) {
            // Best-effort cleanup of the orphaned temp; it never touches the real target file
            // ([path]), so at worst this leaves a stray *.tmp sibling.
            runCatching { Files.deleteIfExists(temp) }
            // The failure is rethrown so callers decide. WindowStateStore.save swallows it, for
            // example.
            throw t
        }

        // fsync the containing directory so the rename itself survives an immediate power cut.
        // This too is best-effort: directory fsync can be unsupported.
        fsyncFile(parent)
    }

    /** Deletes the file at [path] if it exists, silently ignoring any error. */
    fun deleteFile(path: Path) {
        runCatching { Files.deleteIfExists(path) }
    }
}

/**
 * Owner-only directory permissions, applied only when the caller writes a private file.
 */
private val PRIVATE_DIR_PERMISSIONS =
    PosixFilePermissions.fromString("rwx------")

private fun ensureDirectory(
    path: Path,
    privateFile: Boolean,
) {
    Files.createDirectories(path)
    // Only the final directory is tightened; intermediate directories created above keep umask
    // permissions. A failure here does not stop the write.
    if (privateFile && path.supportsPosix()) {
        runCatching { Files.setPosixFilePermissions(path, PRIVATE_DIR_PERMISSIONS) }
    }
}

/**
 * Owner-only (0600) permissions.
 */
private val PRIVATE_FILE_PERMISSIONS =
    PosixFilePermissions.fromString("rw-------")

/**
 * The permission is applied at temp-file creation time (before any bytes are written)
 * rather than chmodded after the fact, so a private file never exists on disk with
 * group/other bits, even transiently mid-write.
 */
private fun fileAttributes(
    dir: Path,
    privateFile: Boolean,
): Array<FileAttribute<*>> =
    if (privateFile && dir.supportsPosix()) {
        arrayOf(PosixFilePermissions.asFileAttribute(PRIVATE_FILE_PERMISSIONS))
    } else {
        emptyArray()
    }

/**
 * A filesystem without a POSIX view, such as NTFS, returns false, so privateFile changes nothing
 * there.
 */
private fun Path.supportsPosix(): Boolean =
    runCatching { fileSystem.supportedFileAttributeViews().contains("posix") }.getOrDefault(false)

private fun fsyncFile(path: Path) {
    runCatching {
        // Opening a directory as a channel fails on some platforms. The error is swallowed, so the
        // completed write still counts as successful.
        FileChannel.open(path, StandardOpenOption.READ).use { it.force(true) }
    }
}
