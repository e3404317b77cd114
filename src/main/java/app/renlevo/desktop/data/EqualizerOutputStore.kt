/*
 * Serves the KeyValueStore interface by rereading the whole JSON map from disk on every call, so
 * no state is held between calls. putValue loads the map, applies one change, then rewrites the
 * file, or deletes it once the map is empty.
 */
package app.renlevo.desktop.data

import app.renlevo.android.model.KeyValueStore
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.nio.file.Path

/** Key/value store kept as a JSON map in `equalizer-outputs.json`; unreadable files load as empty, write failures are ignored. */
class EqualizerOutputStore(
    private val directory: Path = AppDirectories.dataDir(),
) : KeyValueStore {
    private val json = Json { ignoreUnknownKeys = true }
    private val outputFile: Path
        get() = directory.resolve("equalizer-outputs.json")

    /**
     * A missing file (null text) and a decode failure both end as an empty mutable map that
     * putValue can edit in place.
     */
    private fun loadOutputs(): MutableMap<String, String> =
        FileStore.readText(outputFile)
            ?.let { runCatching { json.decodeFromString<Map<String, String>>(it) }.getOrElse { emptyMap() } }
            .orEmpty()
            .toMutableMap()

    override fun getValue(key: String): String? = loadOutputs()[key]

    override fun putValue(key: String, value: String?) {
        val outputs = loadOutputs()
        // A null value removes the key. For example, putValue("a", null) on {"a":"1"} leaves an
        // empty map, so the file is deleted rather than written as {}.
        if (value == null) {
            outputs.remove(key)
        } else {
            outputs[key] = value
        }
        runCatching {
            if (outputs.isEmpty()) {
                FileStore.deleteFile(outputFile)
            } else {
                FileStore.writeText(outputFile, json.encodeToString(outputs))
            }
        }
    }
}
