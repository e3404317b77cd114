/*
 * Saves, loads and deletes one ServerConfig as JSON, running each file operation on the IO
 * dispatcher so callers suspend instead of blocking. Every call goes straight to the file, so a
 * load sees whatever the latest save or delete left.
 */
package app.renlevo.desktop.data

import app.renlevo.android.model.ServerConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.nio.file.Path

/**
 * JSON-file store for the server configuration, kept in `credentials.json` under [directory].
 * A file that cannot be decoded loads as null.
 */
class ServerConfigStore(
    private val directory: Path = AppDirectories.dataDir(),
) {
    private val json = Json {
        ignoreUnknownKeys = true
        // encodeDefaults writes fields that still hold their default values, so the saved file
        // lists every ServerConfig field.
        encodeDefaults = true
    }

    private val credentialsFile: Path get() = directory.resolve("credentials.json")

    suspend fun saveServerConfig(config: ServerConfig): Unit = withContext(Dispatchers.IO) {
        // The credentials file is written with ownerOnly = true, which the equalizer store does
        // not pass.
        FileStore.writeText(credentialsFile, json.encodeToString(config), ownerOnly = true)
    }

    suspend fun loadServerConfig(): ServerConfig? = withContext(Dispatchers.IO) {
        FileStore.readText(credentialsFile)?.let { text ->
            try {
                json.decodeFromString<ServerConfig>(text)
            } catch (e: Exception) {
                // Any decoding exception, such as a missing required field, becomes null, the same
                // result as an absent file.
                null
            }
        }
    }

    suspend fun deleteServerConfig(): Unit = withContext(Dispatchers.IO) {
        FileStore.deleteFile(credentialsFile)
    }
}
