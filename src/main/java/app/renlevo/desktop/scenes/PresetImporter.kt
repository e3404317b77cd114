/*
 * Turns preset text into either an adopted preset with a toast, or a refusal message. The name is
 * trimmed and defaulted, the codec parses the text, and only an imported parse goes on to adoption
 * against the existing presets and current settings; adoption returning null also ends in a
 * refusal.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.CustomEqualizerPreset
import app.renlevo.android.model.EqualizerPresetCodec
import app.renlevo.android.model.EqualizerSettings

/**
 * Imports preset text under a name: parses and adopts it, and returns the
 * message to show.
 */
object PresetImporter {

    sealed interface ImportResult {
        data class Done(val adopted: EqualizerPresetCodec.Adopted, val toast: String) : ImportResult
        data class Refused(val message: String) : ImportResult
    }

    fun importPreset(
        text: String,
        name: String,
        existingPresets: List<CustomEqualizerPreset>,
        settings: EqualizerSettings,
    ): ImportResult {
        // A blank or whitespace-only name becomes Imported preset before parsing.
        val presetName = name.trim().ifEmpty { "Imported preset" }
        return when (val parsed = EqualizerPresetCodec.parse(text, presetName)) {
            EqualizerPresetCodec.ParseResult.Unrecognised -> ImportResult.Refused(
                "That is not an AutoEQ file or a RenleVo preset.",
            )
            is EqualizerPresetCodec.ParseResult.WrongBandCount -> ImportResult.Refused(
                "This preset has ${parsed.count} bands; RenleVo has 10.",
            )
            is EqualizerPresetCodec.ParseResult.Imported -> {
                val adopted = EqualizerPresetCodec.adopt(parsed.preset, existingPresets, settings)
                    ?: return ImportResult.Refused("That name cannot be used.")
                // With two dropped filters the toast reads: Imported. 2 filters past band ten were
                // left out.
                val toast = if (parsed.droppedFilters > 0) {
                    "Imported. ${parsed.droppedFilters} filters past band ten were left out."
                } else {
                    "Preset imported"
                }
                ImportResult.Done(adopted, toast)
            }
        }
    }
}
