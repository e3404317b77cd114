/*
 * Describes a stored song, with helpers that test JSON payloads and match paths against listed
 * lyric files.
 */
package app.renlevo.android.api.librarydoctor

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray

data class LibraryDoctorStoredSong(
	val id: String,
	val path: String,
	val hasEmbeddedLyrics: Boolean,
) {
	companion object {
		private val json = Json { ignoreUnknownKeys = true }

		val supportedExtensions = listOf(".ttml", ".yaml", ".yml", ".elrc", ".lrc", ".srt", ".txt")

		fun isNonEmptyJson(payload: String): Boolean {
			val trimmed = payload.trim()
			if (trimmed.isEmpty() || trimmed == "[]" || trimmed == "null") return false
			val element = try {
				json.parseToJsonElement(trimmed) as? JsonArray
			} catch (e: Exception) {
				null
			}
			// Text that fails to parse or is not an array counts as non-empty, so "{}" gives true
			// and "[ ]" false.
			return element == null || element.isNotEmpty()
		}

		fun hasSupportedExtension(filePath: String, excludedExtensions: List<String>): Boolean {
			val dot = filePath.lastIndexOf('.')
			// "Song.MP3" becomes "song", so a listed "SONG.lrc" makes this true.
			val base = (if (dot < 0) filePath else filePath.substring(0, dot)).lowercase()
			val normalizedExcluded = excludedExtensions.map { it.lowercase() }.toSet()
			return supportedExtensions.any { ext ->
				(base + ext) in normalizedExcluded
			}
		}
	}
}
