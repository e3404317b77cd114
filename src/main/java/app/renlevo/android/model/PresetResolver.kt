/*
 * Decides automatic preset switching without side effects. It returns Apply only when there is a
 * current output that differs from the previous one, some mapping matches it, and a preset of that
 * name exists ignoring case; otherwise it returns None.
 */
package app.renlevo.android.model

// Resolves automatic output-based EQ preset switching.
object PresetResolver {
    fun resolve(
        previousOutput: EqualizerOutput?,
        currentOutput: EqualizerOutput?,
        mappings: List<EqualizerOutputPresetMapping>,
        availablePresetNames: Collection<String>
    ): PresetResolution {
        val current = currentOutput ?: return PresetResolution.None

        // Only treat an actual route change as an output change.
        if (previousOutput != null && previousOutput.matches(current)) {
            return PresetResolution.None
        }

        // When several mappings match, the first in list order wins.
        val mapping = mappings.firstOrNull { it.output.matches(current) }
            ?: return PresetResolution.None

        val exists = availablePresetNames.any {
            it.equals(mapping.presetName, ignoreCase = true)
        }

        return if (exists) {
            // Carries the mapping's spelling of the name, so callers must look the preset up
            // ignoring case.
            PresetResolution.Apply(mapping.presetName)
        } else {
            PresetResolution.None
        }
    }

    sealed interface PresetResolution {
        data object None : PresetResolution
        data class Apply(val presetName: String) : PresetResolution
    }
}
