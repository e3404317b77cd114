package app.renlevo.android.model

// Outcome of applying a settings backup: how many keys were applied, the keys
// that were skipped by reason, and an optional undo.
data class SettingsBackupReport(
    val applied: Int,
    val unknown: List<String>,
    val notOnThisDevice: List<String>,
    val invalid: List<String>,
    val undo: SuspendAction? = null,
) {
    // Number of keys that were not applied.
    val total: Int
        get() = unknown.size + notOnThisDevice.size + invalid.size
}
