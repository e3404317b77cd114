/*
 * Holds smart playlists per server-and-user account, with one JSON file for each account in the
 * state directory. updateKey selects the account and loads its file into the state flow, while
 * upsert and removeById edit the current list and hand it to save, which publishes it and writes
 * it under the active key. The public mutators are synchronized so the key and the list change
 * together.
 */
package app.renlevo.desktop.data

import app.renlevo.android.model.SmartPlaylist

import java.nio.file.Path
import java.security.MessageDigest

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class SmartPlaylistStore(
    private val directory: Path = AppDirectories.stateDir(),
) {
    /**
     * Fields not present in SmartPlaylist are ignored when decoding, and default values are
     * written out in full.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    private val listSerializer = ListSerializer(SmartPlaylist.serializer())

    private val mutableState = MutableStateFlow<List<SmartPlaylist>>(emptyList())
    val state: StateFlow<List<SmartPlaylist>> = mutableState.asStateFlow()

    @Volatile
    private var currentKey: String? = null

    @Synchronized
    fun updateKey(serverUrl: String?, username: String?) {
        val url = serverUrl?.trim().orEmpty()
        val user = username?.trim().orEmpty()
        // Both parts are trimmed and must be non-empty: " srv " and "bob" give "srv|bob", while a
        // missing user gives null and an empty list.
        val key = if (url.isEmpty() || user.isEmpty()) null else "$url|$user"
        // The same key means its list is already loaded, so the file is not reread.
        if (key == currentKey) return
        currentKey = key
        mutableState.value = if (key != null) load(key) else emptyList()
    }

    @Synchronized
    fun upsert(playlist: SmartPlaylist) {
        val current = mutableState.value
        val idx = current.indexOfFirst { it.id == playlist.id }
        // An existing id is replaced in place, keeping its position; a new id is appended at the
        // end.
        val next = if (idx >= 0) current.toMutableList().apply { this[idx] = playlist } else current + playlist
        save(next)
    }

    @Synchronized
    fun removeById(id: String) {
        val current = mutableState.value
        val next = current.filterNot { it.id == id }
        // Nothing matched, so the file is left untouched.
        if (next.size == current.size) return
        save(next)
    }

    private fun save(list: List<SmartPlaylist>) {
        // The flow updates even without a key, so such edits live only in memory; disk errors are
        // swallowed.
        mutableState.value = list
        val key = currentKey ?: return
        runCatching {
            if (list.isEmpty()) {
                FileStore.deleteFile(fileFor(key))
            } else {
                FileStore.writeText(fileFor(key), json.encodeToString(listSerializer, list))
            }
        }
    }

    private fun load(key: String): List<SmartPlaylist> {
        val raw = FileStore.readText(fileFor(key)) ?: return emptyList()
        // JSON that fails to decode is treated as having no playlists.
        return runCatching { json.decodeFromString(listSerializer, raw) }.getOrDefault(emptyList())
    }

    private fun fileFor(key: String): Path =
        directory.resolve("smart-playlists-${hashKey(key)}.json")

    private fun hashKey(s: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
        // Only the first 8 digest bytes are kept, giving a 16-character hex file name.
        return bytes.take(8).joinToString("") { "%02x".format(it) }
    }
}
