/*
 * Keeps string key-value pairs as one JSON map file in a directory, loading the file once and
 * caching the map in memory. Each write rebuilds the whole map and rewrites the file.
 */
package app.renlevo.desktop.data

import app.renlevo.android.model.RecentlyAddedNewnessStore
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.Path

class NewnessStore(private val directory: Path = AppDirectories.stateDir()) : RecentlyAddedNewnessStore.KeyValueStore {
    private val json = Json { ignoreUnknownKeys = true }
    private val mapSerializer: KSerializer<Map<String, String>> = MapSerializer(String.serializer(), String.serializer())
    @Volatile private var cache: Map<String, String>? = null
    private fun newnessFile(): Path = directory.resolve("recently-added-newness.json")
    @Synchronized private fun loadNewness(): Map<String, String> {
        cache?.let { return it }
        // A missing, unreadable or undecodable file becomes an empty map and is cached, so it is
        // not read again.
        val loaded = runCatching { if (Files.exists(newnessFile())) { json.decodeFromString(mapSerializer, Files.readString(newnessFile())) } else mapOf() }.getOrDefault(mapOf())
        cache = loaded; return loaded
    }
    @Synchronized override fun read(key: String): String? = loadNewness()[key]
    @Synchronized override fun write(key: String, value: String) {
        val updated = loadNewness() + (key to value)
        // The cache changes before the file write, so if writing fails the failure is ignored and
        // reads still return the new value.
        cache = updated
        runCatching { Files.createDirectories(this.directory) ; FileStore.writeText(newnessFile(), json.encodeToString(mapSerializer, updated)) }
    }
}
