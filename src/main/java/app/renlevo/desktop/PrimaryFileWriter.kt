package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

class PrimaryFileWriter(
    private val path: String?,
    private val owner: DesktopViewModel
) {
    // Null content deletes the file; otherwise the content is written, creating parent folders
    suspend fun writeOrDeleteFile(scope: CoroutineScope) {
        // runCatching swallows any I/O exception, so the caller cannot tell whether the file
        // changed.
        runCatching {
            if (path == null) {
                owner.primaryFile.delete()
            } else {
                owner.primaryFile.parentFile?.mkdirs()
                owner.primaryFile.writeText(path)
            }
        }
    }
}
