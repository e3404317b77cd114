package app.renlevo.desktop.data

import java.nio.file.Path
import kotlinx.serialization.json.Json

/**
 * The local library cache: JSON text under a key (the playlist index under "playlists", each
 * playlist's tracks under [Keys.playlist]), one file per key in [directory].
 */
class LibraryRepository(private val directory: Path = AppDirectories.cacheDir().resolve("library")) {
    val json = Json { ignoreUnknownKeys = true }

    fun read(key: String): String? = FileStore.readText(file(key))

    fun write(key: String, value: String) = FileStore.writeText(file(key), value)

    // Characters other than letters, digits, '.', '-' and '_' become '_' so a key is a safe file name.
    private fun file(key: String): Path =
        directory.resolve(key.map { if (it.isLetterOrDigit() || it in ".-_") it else '_' }.joinToString("") + ".json")

    object Keys {
        fun playlist(id: String): String = "playlist-$id"
    }
}
