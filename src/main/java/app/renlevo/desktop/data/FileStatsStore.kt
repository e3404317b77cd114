/*
 * Persists each string value as its own file in one directory, named by the URL-encoded key plus a
 * .json suffix; reads go through Files.readString and writes through FileStore.writeText.
 */
package app.renlevo.desktop.data

import app.renlevo.android.api.stats.KeyValueStore
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path

/**
 * Key-value store that keeps one JSON file per key (URL-encoded key + `.json` extension)
 * under [directory].
 */
class FileStatsStore(
    private val directory: Path = AppDirectories.cacheDir().resolve("listening-stats"),
) : KeyValueStore {

    override fun get(key: String): String? {
        val file = directory.resolve("${key.urlEncode()}.json")
        // A missing path or a directory at that name gives null rather than a read exception.
        if (!Files.isRegularFile(file)) return null
        return Files.readString(file)
    }

    override fun put(key: String, value: String) {
        // Creates the directory on each write, since get never does.
        Files.createDirectories(directory)
        FileStore.writeText(directory.resolve("${key.urlEncode()}.json"), value)
    }

    companion object {
        private fun String.urlEncode(): String =
            URLEncoder.encode(this, Charsets.UTF_8)
    }
}
