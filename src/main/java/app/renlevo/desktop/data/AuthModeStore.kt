/*
 * Persists a string-to-string map as JSON in one file under the given directory, and never lets an
 * I/O or parse error reach the caller.
 */
package app.renlevo.desktop.data

import app.renlevo.android.api.ServerSettings
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Persists a string map as JSON at `<directory>/auth-modes.json`.
 */
class AuthModeStore(private val directory: Path = AppDirectories.dataDir()) : ServerSettings.SettingsStore {
    private val mapSerializer = MapSerializer(String.serializer(), String.serializer())
    private val json = Json { ignoreUnknownKeys = true }

    private val authModesFile: Path get() = directory.resolve("auth-modes.json")

    /**
     * A missing file, a read error or malformed JSON each yield an empty map.
     */
    override fun load(): Map<String, String> = runCatching {
        if (!Files.exists(authModesFile)) emptyMap()
        else json.decodeFromString(mapSerializer, Files.readString(authModesFile))
    }.getOrElse { emptyMap() }

    override fun save(map: Map<String, String>) {
        // Any write or encode failure is discarded, so a failed save leaves the previous file
        // contents unchanged as far as the caller can tell.
        runCatching {
            FileStore.writeText(authModesFile, json.encodeToString(mapSerializer, map), true)
        }
    }

    companion object
}
