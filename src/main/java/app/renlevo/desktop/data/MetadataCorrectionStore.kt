/*
 * Keeps metadata corrections in a StateFlow keyed by id, seeded from a JSON file under the given
 * directory. Reads such as applyTo and findById use the current in-memory snapshot without
 * touching disk, and reload replaces that snapshot from the file. Save and remove build the next
 * snapshot in memory first, then write it on the IO dispatcher and report whether the write
 * succeeded.
 */
package app.renlevo.desktop.data

import app.renlevo.android.model.MetadataCorrection
import app.renlevo.android.model.MetadataCorrections
import app.renlevo.android.model.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.nio.file.Path

class MetadataCorrectionStore(
    private val directory: Path = AppDirectories.stateDir(),
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val correctionsSerializer = ListSerializer(MetadataCorrection.serializer())
    /**
     * load() runs during construction, so json and correctionsSerializer must stay declared above
     * this line; moved below it, they would still be null when load uses them.
     */
    private val corrections = MutableStateFlow(load())
    val correctionsFlow: StateFlow<MetadataCorrections> = corrections.asStateFlow()

    fun getCorrections(): MetadataCorrections = corrections.value

    fun reload() {
        corrections.value = load()
    }

    fun applyTo(list: List<Track>): List<Track> =
        getCorrections().applyTo(list)

    fun findById(id: String): MetadataCorrection? =
        getCorrections().byId[id]

    suspend fun save(correction: MetadataCorrection): Boolean =
        update { it.with(correction) }

    suspend fun remove(id: String): Boolean =
        update { it.without(id) }

    private suspend fun update(transform: (MetadataCorrections) -> MetadataCorrections): Boolean {
        // If another caller swaps the value between the read and compareAndSet, the loop retries
        // transform on the newer snapshot, so transform may run more than once and should have no
        // side effects.
        while (true) {
            val current = corrections.value
            val next = transform(current)
            if (corrections.compareAndSet(current, next)) return save(next)
        }
    }

    // Writes the corrections to disk, deleting the file when none are left; returns whether it worked.
    private suspend fun save(updated: MetadataCorrections): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val file = metadataFile()
            if (updated.byId.isEmpty()) {
                FileStore.deleteFile(file)
            } else {
                FileStore.writeText(file, json.encodeToString(correctionsSerializer, updated.byId.values.toList()))
            }
        }.isSuccess
    }

    private fun load(): MetadataCorrections {
        // Corrupt JSON decodes to an empty list instead of throwing, empty corrections are
        // dropped, and associateBy keeps the last entry when two share an id.
        val text = FileStore.readText(metadataFile()) ?: return MetadataCorrections()
        return MetadataCorrections(
            runCatching { json.decodeFromString(correctionsSerializer, text) }
                .getOrDefault(emptyList())
                .filter { !it.isEmpty }
                .associateBy { it.id },
        )
    }

    private fun metadataFile(): Path =
        ScopedFiles.resolve(directory, "metadata-corrections.json")

    private companion object {
    }
}
