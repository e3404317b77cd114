/*
 * Implements FileOps directly on java.nio.file.Files. getSize and isSameContent turn exceptions
 * into null or false, while copy, delete and move let IO errors propagate. Copy and move also fail
 * when the target exists, since no REPLACE_EXISTING option is passed.
 */
package app.renlevo.android.model

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

internal object NioFileSystem : FileOps {
    override fun getSize(path: Path): Long? = runCatching {
        if (Files.exists(path) && !Files.isDirectory(path)) Files.size(path) else null
    }.getOrNull()

    override fun copyFile(source: Path, target: Path) {
        Files.copy(source, target)
    }

    override fun deleteFile(path: Path) {
        Files.delete(path)
    }

    override fun moveFile(source: Path, target: Path) {
        Files.move(source, target)
    }

    override fun replaceFile(source: Path, target: Path) {
        // Falls back to a non-atomic replace when the atomic move fails
        runCatching { Files.move(target, source, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE) }
            .getOrElse { Files.move(target, source, StandardCopyOption.REPLACE_EXISTING) }
    }

    override fun isSameContent(first: Path, second: Path): Boolean = runCatching {
        // Files.isSameFile checks whether both paths locate the same file, so two distinct files
        // with equal bytes give false.
        Files.exists(first) && Files.exists(second) && Files.isSameFile(first, second)
    }.getOrDefault(false)
}
