package app.renlevo.desktop.rockbox

import app.renlevo.desktop.data.AtomicFiles
import java.io.File
import kotlinx.serialization.json.Json

/** Persists the Rockbox sync manifest in the device app-data folder. */
object SyncManifestStore {
    /** Configured JSON coder. */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /** Returns the manifest file for the device. */
    fun configFile(device: RockboxDevice): File = File(device.renlevoDir, "sync-manifest.json")

    /** Loads the manifest entries and a flag marking a parse failure (treat as empty). */
    fun load(file: File): Pair<Map<String, RockboxSyncManifestEntry>, Boolean> {
        if (!file.exists()) {
            // A missing manifest is a normal empty state, so the corrupt flag stays false.
            return emptyMap<String, RockboxSyncManifestEntry>() to false
        }
        return try {
            val parsed = json.decodeFromString<RockboxSyncManifestFile>(file.readText())
            parsed.entries to false
        } catch (_: Throwable) {
            emptyMap<String, RockboxSyncManifestEntry>() to true
        }
    }

    /** Writes the manifest entries to the file. */
    fun save(entries: Map<String, RockboxSyncManifestEntry>, file: File) {
        file.parentFile?.mkdirs()
        AtomicFiles.writeText(file.toPath(), json.encodeToString(RockboxSyncManifestFile(entries)))
    }
}
