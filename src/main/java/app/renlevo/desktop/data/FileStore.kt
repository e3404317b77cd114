package app.renlevo.desktop.data

import java.nio.file.Path

/**
 * The file access that the stores of this package call: every write goes through [AtomicFiles],
 * so it lands whole or not at all. [ownerOnly] files are created readable by their owner alone.
 */
internal object FileStore {
    fun readText(path: Path): String? = AtomicFiles.readText(path)

    fun writeText(path: Path, text: String, ownerOnly: Boolean = false) =
        AtomicFiles.writeText(path, text, privateFile = ownerOnly)

    fun writeTextAtomically(path: Path, text: String) = AtomicFiles.writeText(path, text)

    fun deleteFile(path: Path) = AtomicFiles.deleteFile(path)
}
