package app.renlevo.android.api.librarydoctor

import app.renlevo.android.model.librarydoctor.LibraryDoctorJson
import app.renlevo.android.model.librarydoctor.LibraryDoctorReport
import java.io.File
import java.net.URI
import java.util.Base64

/**
 * Persists the last [LibraryDoctorReport] per account as a JSON file. A missing or unreadable
 * file reads as `null`. [serverUrl] + [username] select the account's file.
 */
class LibraryDoctorReportCache(
    serverUrl: String,
    username: String,
    directory: File,
) {
    private val file: File = File(directory, reportFileName(serverUrl, username))

    fun read(): LibraryDoctorReport? {
        // I/O errors read as null, the same as a missing file.
        val text = try { if (file.isFile) file.readText() else null } catch (_: Exception) { return null }
        return text?.let { LibraryDoctorJson.decode(it) }
    }

    fun write(report: LibraryDoctorReport) {
        file.parentFile?.mkdirs()
        // Write a temp file beside the target, then swap it in.
        val temp = File(file.parentFile, file.name + ".tmp")
        temp.writeText(LibraryDoctorJson.encode(report))
        // renameTo can refuse to replace an existing file, so delete the old one and retry. A read
        // in between finds no report.
        if (!temp.renameTo(file)) {
            file.delete()
            temp.renameTo(file)
        }
    }

    companion object {
        /** The server's host (or the whole URL if it has none) joined with the username. */
        fun accountKey(serverUrl: String, username: String): String {
            val host = try { URI(serverUrl).host } catch (_: Exception) { null } ?: serverUrl
            return "$host.$username"
        }

        fun reportFileName(serverUrl: String, username: String): String {
            val key = accountKey(serverUrl, username)
            // URL-safe Base64 without padding keeps '/' and '=' out, so any URL and username give
            // one flat file name.
            val encoded = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(key.toByteArray(Charsets.UTF_8))
            return "report-$encoded.json"
        }
    }
}
