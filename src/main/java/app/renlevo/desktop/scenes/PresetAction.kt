package app.renlevo.desktop.scenes

/** A fresh save, or a rename from an existing name. */
internal sealed interface PresetAction {
    /**
     * Save has no name to carry. Rename keeps the name it started from.
     */
    data object Save : PresetAction
    data class Rename(val from: String) : PresetAction
}
