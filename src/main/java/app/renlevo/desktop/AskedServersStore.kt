/*
 * Records which album ids have already been asked about in a JSON file under a data directory.
 * Every query re-reads the whole file, and each new id rewrites it. Unreadable or undecodable
 * content counts as an empty set, and write failures are swallowed.
 */
package app.renlevo.desktop

import app.renlevo.android.model.FavoriteRepo
import app.renlevo.desktop.data.AppDirectories
import app.renlevo.desktop.data.FileStore
import java.nio.file.Path
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class AskedServersStore(
    private val directory: Path = AppDirectories.dataDir(),
) : FavoriteRepo.AskedHistory {
    private val json = Json { ignoreUnknownKeys = true }
    private fun file() = directory.resolve("source-badges-asked.json")

    private fun loadAsked(): Set<String> =
        FileStore.readText(file())?.let {
            runCatching { json.decodeFromString<AskedServers>(it).asked.toSet() }.getOrNull()
        } ?: emptySet()

    override fun isSeen(albumId: String): Boolean = albumId in loadAsked()

    override fun remember(albumId: String) {
        val asked = loadAsked()
        // Known ids return early so the file is only rewritten when the set actually grows.
        if (albumId in asked) return
        runCatching {
            FileStore.writeText(file(), json.encodeToString(AskedServers((asked + albumId).sorted())))
        }
    }
}
