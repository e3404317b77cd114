package app.renlevo.desktop.licensing

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.Json

/**
 * Keeps the [LicenseRecord] as JSON in `license.json` under [dir]. A missing or unreadable file
 * reads as an empty record.
 */
class LicenseStore(private val dir: Path) {
    private val file: Path get() = dir.resolve("license.json")
    private val json = Json { ignoreUnknownKeys = true }

    @Synchronized
    fun read(): LicenseRecord =
        runCatching { json.decodeFromString(LicenseRecord.serializer(), Files.readString(file)) }
            .getOrDefault(LicenseRecord())

    /** Applies [change] to the stored record, saves the result and returns it. */
    @Synchronized
    fun update(change: (LicenseRecord) -> LicenseRecord): LicenseRecord {
        val current = read()
        val updated = change(current)
        if (updated != current) {
            Files.createDirectories(dir)
            Files.writeString(file, json.encodeToString(LicenseRecord.serializer(), updated))
        }
        return updated
    }
}
