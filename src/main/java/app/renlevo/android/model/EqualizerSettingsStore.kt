/*
 * Keeps two JSON values in a KeyValueStore: the list of output-to-preset mappings and the last
 * output. Reads fall back to an empty list or null when a value is absent or fails to decode.
 * renamePreset rewrites the list by loading, mapping and saving it.
 */
package app.renlevo.android.model

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

// Persists output-to-preset mappings and the last seen output.
class EqualizerSettingsStore(private val storage: KeyValueStore) {
    private val json = Json { ignoreUnknownKeys = true }

    fun loadPresets(): List<EqualizerOutputPresetMapping> {
        val raw = storage.getValue("eq_output_presets") ?: return emptyList()
        // Malformed stored JSON yields an empty list, which callers treat the same as having no
        // mappings.
        return runCatching {
            json.decodeFromString(ListSerializer(EqualizerOutputPresetMapping.serializer()), raw)
        }.getOrDefault(emptyList())
    }

    private fun savePresets(presets: List<EqualizerOutputPresetMapping>) {
        // An empty list clears the key instead of storing an empty array.
        if (presets.isEmpty()) {
            storage.putValue("eq_output_presets", null)
        } else {
            storage.putValue(
                "eq_output_presets",
                json.encodeToString(ListSerializer(EqualizerOutputPresetMapping.serializer()), presets)
            )
        }
    }

    fun renamePreset(oldName: String, newName: String) {
        if (!EqualizerPresetHelper.isNotBlank(newName)) return
        val old = EqualizerPresetHelper.trimmed(oldName)
        val presets = loadPresets()
        // Returns without writing when no mapping uses the old name; matching ignores case, so
        // oldName "Rock" also renames a mapping stored as "rock".
        if (presets.none { it.presetName.equals(old, ignoreCase = true) }) return
        savePresets(
            presets.map { mapping ->
                if (mapping.presetName.equals(old, ignoreCase = true)) {
                    mapping.copy(presetName = EqualizerPresetHelper.trimmed(newName))
                } else {
                    mapping
                }
            }
        )
    }

    fun loadLastOutput(): EqualizerOutput? {
        val raw = storage.getValue("eq_last_output") ?: return null
        return runCatching {
            json.decodeFromString(EqualizerOutput.serializer(), raw)
        }.getOrNull()
    }

    fun saveLastOutput(output: EqualizerOutput?) {
        storage.putValue(
            "eq_last_output",
            output?.let { json.encodeToString(EqualizerOutput.serializer(), it) }
        )
    }

    companion object
}
