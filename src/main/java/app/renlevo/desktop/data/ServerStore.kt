/*
 * Keeps saved server configurations as a JSON list in one file under the given directory. Each
 * change loads the whole list, edits it, writes it back on the IO dispatcher and returns the new
 * list.
 */
package app.renlevo.desktop.data

import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.UrlNormalizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.nio.file.Path
import java.util.UUID

class ServerStore(private val directory: Path = AppDirectories.dataDir()) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val savedServersFile get() = directory.resolve("saved-servers.json")

    suspend fun loadServers(): List<SavedServer> = withContext(Dispatchers.IO) {
        // A null read or text that fails to decode both give an empty list.
        FileStore.readText(savedServersFile)?.let { text -> runCatching { json.decodeFromString<List<SavedServer>>(text) }.getOrNull() }.orEmpty()
    }

    suspend fun upsertServer(config: ServerConfig, id: String = UUID.randomUUID().toString()): List<SavedServer> {
        val current = loadServers()
        // A match needs the same endpoint per UrlNormalizer.sameEndpoint and an identical
        // username, and the first match wins.
        val existing = current.firstOrNull { UrlNormalizer.sameEndpoint(it.config.baseUrl, config.baseUrl) && it.config.username == config.username }
        // A match keeps its old id and takes the new config, so the passed id is used only for a
        // new entry appended at the end.
        val updated = if (existing != null) current.map { if (it.id == existing.id) SavedServer(existing.id, config) else it } else current + SavedServer(id, config)
        writeServers(updated); return updated
    }

    /**
     * An unknown id leaves the list unchanged but still rewrites the file.
     */
    suspend fun removeServer(id: String): List<SavedServer> { val updated = loadServers().filterNot { it.id == id }; writeServers(updated); return updated }

    private suspend fun writeServers(servers: List<SavedServer>) {
        withContext(Dispatchers.IO) {
            FileStore.writeText(savedServersFile, json.encodeToString(servers), true)
        }
    }

    private companion object
}
