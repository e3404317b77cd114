/*
 * Keeps a set of server keys, each built from a base URL and username, as a sorted JSON list in
 * one file. Loading treats any failure as an empty set; saving reads the current keys, returns
 * early if the new key is already present, and otherwise rewrites the whole list. Both calls are
 * synchronized on the store instance so one instance's read-then-write is not interleaved.
 */
package app.renlevo.desktop.data

import app.renlevo.android.model.ServerCandidateFinder
import app.renlevo.android.model.ServerConfig
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * The set of servers we've been configured against — one key per `(url, username)` pair,
 * stored as a sorted JSON list in `server-keys.json`.
 */
class ServerKeyStore(private val directory: Path = AppDirectories.stateDir()) {
    private val serverKeysFile: Path
        get() = directory.resolve("server-keys.json")

    private val serializer = ListSerializer(String.serializer())

    @Synchronized
    fun loadKeys(): Set<String> = runCatching { readKeys() }.getOrElse { emptySet() }

    private fun readKeys(): Set<String> =
        if (!Files.exists(serverKeysFile)) emptySet()
        else Json.decodeFromString(serializer, Files.readString(serverKeysFile)).toSet()

    @Synchronized
    fun saveKey(server: ServerConfig) {
        // A null key from combineKey means nothing is saved.
        val key = ServerCandidateFinder.combineKey(server.baseUrl, server.username) ?: return
        // A read IOException abandons the save and leaves the file untouched; other failures, such
        // as malformed JSON, start from an empty set, so the rewrite replaces the old contents.
        val existing = runCatching { readKeys() }.getOrElse { if (it is IOException) return else emptySet() }
        if (key in existing) return
        // Any failure creating the directory or writing the file is swallowed, so the key is
        // silently not stored.
        runCatching {
            Files.createDirectories(directory)
            FileStore.writeText(
                serverKeysFile,
                Json.encodeToString(serializer, (existing + key).sorted()),
            )
        }
    }
}
