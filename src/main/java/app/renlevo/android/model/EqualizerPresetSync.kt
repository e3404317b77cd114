/*
 * Reads the stored mappings and the last output, then records the new output and asks
 * PresetResolver for a decision. On Apply, it merges the named custom preset into the current
 * state via EqualizerPresetHelper and passes the result to stateApplier.
 */
package app.renlevo.android.model

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Applies the preset mapped to the current output when the output has changed.
class EqualizerPresetSync(
    private val settings: EqualizerSettingsStore,
    private val presetLoader: suspend () -> List<CustomEqualizerPreset>,
    private val stateLoader: suspend () -> EqualizerSettings,
    private val stateApplier: suspend (EqualizerSettings) -> Unit
) {
    /**
     * Serializes sync calls, so two overlapping calls cannot both read the same previous output
     * and both apply the preset.
     */
    private val mutex = Mutex()

    suspend fun sync(output: EqualizerOutput?): PresetResolver.PresetResolution = mutex.withLock {
        val mappings = settings.loadPresets()
        if (mappings.isEmpty()) return@withLock PresetResolver.PresetResolution.None

        // The previous output is read before saving, so the resolver compares against the prior
        // call's output; a null output leaves the stored value untouched.
        val previous = settings.loadLastOutput()
        if (output != null && output != previous) {
            settings.saveLastOutput(output)
        }

        val presets = presetLoader()
        val resolution = PresetResolver.resolve(
            previousOutput = previous,
            currentOutput = output,
            mappings = mappings,
            availablePresetNames = presets.map(CustomEqualizerPreset::name)
        )

        if (resolution is PresetResolver.PresetResolution.Apply) {
            presets.firstOrNull { it.name.equals(resolution.presetName, ignoreCase = true) }
                ?.let { preset ->
                    val currentState = stateLoader()
                    stateApplier(EqualizerPresetHelper.applyPreset(preset, currentState))
                }
        }

        resolution
    }
}
