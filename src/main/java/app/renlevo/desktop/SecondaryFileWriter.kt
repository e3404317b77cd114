package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

class SecondaryFileWriter(
    private val path: String?,
    private val owner: DesktopViewModel
) {
    // Null content deletes the file; otherwise the content is written, creating parent folders
    suspend fun writeOrDeleteCacheFile(scope: CoroutineScope) {
        // Exceptions from delete, mkdirs or writeText are discarded; the cache file may stay
        // unchanged.
        runCatching {
            if (path == null) {
                owner.secondaryFile.delete()
            } else {
                owner.secondaryFile.parentFile?.mkdirs()
                owner.secondaryFile.writeText(path)
            }
        }
    }
}
