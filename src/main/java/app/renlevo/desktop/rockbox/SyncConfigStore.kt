package app.renlevo.desktop.rockbox

import app.renlevo.desktop.data.AtomicFiles
import java.io.File
import kotlinx.serialization.json.Json

/** Persists the Rockbox sync selection in the device app-data folder. */
object SyncConfigStore {
    /** Configured JSON coder. */
    private val json = Json {
        // Extra fields in a stored file are skipped on decode instead of failing it.
        ignoreUnknownKeys = true
        prettyPrint = true
        encodeDefaults = true
    }

    /** Returns the selection file for the device. */
    fun configFile(device: RockboxDevice): File = File(device.renlevoDir, "sync-config.json")

    /** Loads the stored configuration, or null when missing or unreadable. */
    fun load(file: File): RockboxSyncConfig? {
        if (!file.exists()) {
            return null
        }
        // Any read or decode failure yields null, the same as a missing file.
        return try {
            json.decodeFromString<RockboxSyncConfig>(file.readText())
        } catch (_: Throwable) {
            null
        }
    }

    /** Writes the configuration to its file. */
    fun save(config: RockboxSyncConfig, file: File) {
        // Creates the app-data folder on first save; a file with no parent folder skips this.
        file.parentFile?.mkdirs()
        AtomicFiles.writeText(file.toPath(), json.encodeToString(RockboxSyncConfig.serializer(), config))
    }

    /**
     * Resolves the selection to use: the stored one when readable, else the
     * legacy draft, else a fresh default; always clearing the newer-app gate.
     */
    fun effectiveSelection(
        config: RockboxSyncConfig?,
        legacyDraft: RockboxSyncSelection?,
    ): RockboxSyncSelection {
        // A config flagged as from a newer app is ignored, falling back to the legacy draft or the
        // default.
        if (config != null && !config.isFromANewerApp) {
            return config.selection
        }
        val base = legacyDraft ?: RockboxSyncSelection()
        // The returned selection never carries the newer-app flag.
        return base
    }
}
