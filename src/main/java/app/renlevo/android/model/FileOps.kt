package app.renlevo.android.model

import java.io.IOException
import java.nio.file.Path

/**
 * File operations [FolderCopier] runs its moves against.
 */
interface FileOps {
    /** Size in bytes, or null when the item does not exist. */
    fun getSize(path: Path): Long?

    /** Copy [source] to [target]. */
    @Throws(IOException::class)
    fun copyFile(source: Path, target: Path)

    /** Move an already-staged [source] to [target]. */
    @Throws(IOException::class)
    fun moveFile(source: Path, target: Path)

    /** Replace an existing [target] with an already-staged [replacement]. */
    @Throws(IOException::class)
    fun replaceFile(target: Path, replacement: Path)

    /** Delete a single file. */
    @Throws(IOException::class)
    fun deleteFile(path: Path)

    /** True when both paths refer to the same item; false unless an implementation can tell. */
    fun isSameContent(first: Path, second: Path): Boolean = false
}
