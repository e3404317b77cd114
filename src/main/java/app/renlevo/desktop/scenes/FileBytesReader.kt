package app.renlevo.desktop.scenes

import java.io.File
import kotlinx.coroutines.CoroutineScope

// Coroutine body that reads a file's bytes; yields null if reading fails.
class FileBytesReader(private val file: File) {
    /**
     * Any exception, such as a missing file or denied access, becomes null, so callers cannot tell
     * failures apart.
     */
    suspend fun run(scope: CoroutineScope): ByteArray? = runCatching { file.readBytes() }.getOrNull()
}
