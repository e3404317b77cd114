package app.renlevo.desktop.data

import app.renlevo.android.model.AccountObserver
import app.renlevo.android.model.AccountUtils
import java.nio.file.Files
import java.nio.file.Path

object ScopedFiles {
    // Resolves a file name under the directory to its scoped name, letting the scoping logic read and write files there.
    fun resolve(path: Path, name: String): Path = path.resolve(
        AccountUtils.mergeEntry(
            name,
            AccountObserver.localAccountKey(),
            { fileName -> readFileText(path, fileName) },
            { fileName, value -> writeOrDelete(path, fileName, value) },
            AccountUtils::hashedFileName
        )
    )

    private fun readFileText(path: Path, fileName: String) = FileStore.readText(path.resolve(fileName))
    /**
     * A null value deletes the file instead of writing it. A failed delete is swallowed, so
     * callers always get Unit back.
     */
    private fun writeOrDelete(path: Path, fileName: String, value: String?) = if (value == null) { runCatching { Files.deleteIfExists(path.resolve(fileName)) }; Unit } else FileStore.writeText(path.resolve(fileName), value)
}
