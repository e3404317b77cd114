/*
 * Applies the saved equalizer preset that fits the current audio output. applyEqualizer resolves
 * the output from the device ID, the output name and presetLookup's pairs. EqualizerPresetSync
 * then reads the presets and the current equalizer from settingsStore's state and writes the
 * chosen one back through setEqualizer.
 */
package app.renlevo.desktop.data

import app.renlevo.android.model.EqualizerOutput
import app.renlevo.android.model.PresetResolver.PresetResolution
import app.renlevo.android.model.EqualizerPresetSync
import app.renlevo.android.model.EqualizerSettingsStore
import app.renlevo.android.model.KeyValueStore

class EqualizerController(
    private val settingsStore: SettingsStore,
    store: KeyValueStore = EqualizerOutputStore(),
    private val presetLookup: (deviceId: String?) -> List<Pair<String, String>>,
) {
    private val equalizerSettingsStore = EqualizerSettingsStore(store)
    private val presetSync = EqualizerPresetSync(
        settings = equalizerSettingsStore,
        presetLoader = { settingsStore.state.value.equalizerPresets },
        stateLoader = { settingsStore.state.value.equalizer },
        stateApplier = { settingsStore.setEqualizer(it) },
    )

    suspend fun applyEqualizer(deviceId: String?, outputName: String?): PresetResolution {
        // With no saved presets, None is returned and presetSync is never called.
        if (equalizerSettingsStore.loadPresets().isEmpty()) return PresetResolution.None
        return presetSync.sync(EqualizerOutput.resolveOutput(deviceId, outputName, presetLookup(deviceId)))
    }

    companion object {
        /**
         * Builds a new EqualizerSettingsStore over the given store, so renaming works without a
         * controller instance.
         */
        fun savePreset(oldName: String, newName: String, store: KeyValueStore = EqualizerOutputStore()) {
            EqualizerSettingsStore(store).renamePreset(oldName, newName)
        }
    }
}
