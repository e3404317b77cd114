/*
 * Converts a LibraryDoctorReport to and from JSON with one shared configuration.
 */
package app.renlevo.android.model.librarydoctor

import kotlinx.serialization.json.Json

object LibraryDoctorJson {
    private val json = Json {
        // Unknown keys are skipped when decoding; defaults are always written when encoding.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun encode(report: LibraryDoctorReport): String =
        json.encodeToString(LibraryDoctorReport.serializer(), report)

    fun decode(s: String): LibraryDoctorReport? {
        val report = try {
            json.decodeFromString(LibraryDoctorReport.serializer(), s)
        } catch (e: Exception) {
            return null
        }
        return report.copy(findings = report.findings.map { it.normalizedAfterDecode() })
    }
}
