package app.renlevo.desktop.data

import app.renlevo.android.api.ArtistArtBackfill
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Properties
import kotlin.io.path.inputStream
import kotlin.io.path.outputStream

/**
 * Persists the artist photos fetched by [app.renlevo.android.api.ArtistArtBackfill] to a small Java
 * properties file, so an artist photo survives a relaunch.
 *
 * The properties are loaded lazily on first access; each new or changed entry rewrites the whole file
 * through a temp file that is then moved over the old one. Read and write failures are ignored.
 */
class ArtistCoverStore(
    private val file: Path = AppDirectories.cacheDir().resolve("artist-covers.properties"),
) : ArtistArtBackfill.ArtCache {

    private val lock = Any()

    private var cache: Properties? = null

    private fun loadedProperties(): Properties {
        cache?.let { return it }
        val loaded = Properties()
        // A missing or unreadable file yields empty properties that are still kept, so the file is
        // not read again in this process.
        runCatching { file.inputStream().use(loaded::load) }
        cache = loaded
        return loaded
    }

    override fun get(artistName: String): String? = synchronized(lock) {
        loadedProperties().getProperty(artistName)
    }

    override fun put(artistName: String, url: String) {
        synchronized(lock) {
            val properties = loadedProperties()
            // An unchanged URL causes no rewrite.
            if (properties.getProperty(artistName) != url) {
                // Set before writing, so after a failed write the new URL is still served until
                // relaunch.
                properties.setProperty(artistName, url)
                runCatching {
                    Files.createDirectories(file.parent)
                    val temp = Files.createTempFile(file.parent, "artist-covers", ".tmp")
                    temp.outputStream().use { output -> properties.store(output, null) }
                    // The file is replaced only by a fully written temp file.
                    Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING)
                }
            }
        }
    }
}
