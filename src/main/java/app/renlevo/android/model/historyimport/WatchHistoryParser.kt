package app.renlevo.android.model.historyimport

import java.io.InputStream
import kotlinx.serialization.json.DecodeSequenceMode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeToSequence

/**
 * Parses a YouTube Music `watch-history.json`. Each entry has a `time` and a `header`; entries
 * whose header is not `"YouTube Music"` are counted as ignored. An entry needs a `title` (a
 * leading "Watched " is dropped), `subtitles[0].name` as the artist (a trailing " - Topic" is
 * dropped) and a `titleUrl`; entries lacking any of these count as unmatched.
 */
internal object WatchHistoryParser {
    private val json = Json {
        ignoreUnknownKeys = true
    }

    private class ParseState {
        val entries = ArrayList<ImportedPlay>()
        var ignoredCount = 0
        var unmatchedCount = 0
    }

    /** True when [path] is a YouTube Music JSON history file (case-insensitive basename). */
    fun isWatchHistoryJson(path: String): Boolean {
        // Both separators are stripped, so "Takeout\\YouTube/watch-history.json" becomes
        // "watch-history.json".
        val base = path.substringAfterLast('/').substringAfterLast('\\')
        return base.lowercase() == "watch-history.json"
    }

    /** True when [path] is the HTML rendering — skipped so it is not parsed as JSON. */
    fun isWatchHistoryHtml(path: String): Boolean {
        val base = path.substringAfterLast('/').substringAfterLast('\\')
        return base.lowercase() == "watch-history.html"
    }

    /**
     * Stable de-duplication key:
     * `youtube_music|{encodeTitle(title)}|{encodeArtist(artist)}|{epochMs}`.
     */
    fun buildKey(title: String, artist: String, playedAtMs: Long): String = buildString {
        // Two plays with the same cleaned title and artist at the same millisecond get the same
        // key.
        append(ImportSource.YOUTUBE_MUSIC.raw)
        append('|')
        append(TrackKeyEncoder.encodeTitle(title))
        append('|')
        append(TrackKeyEncoder.encodeArtist(artist))
        append('|')
        append(playedAtMs)
    }

    /** Returns the trimmed content of a JSON string primitive, or null when absent or empty. */
    private fun JsonElement?.asNonBlankString(): String? {
        // Numbers, booleans and JSON null are not string primitives, so they yield null.
        val primitive = this as? JsonPrimitive ?: return null
        if (!primitive.isString) return null
        val value = primitive.content.trim()
        return value.ifEmpty { null }
    }

    private fun parseEntry(obj: JsonObject, state: ParseState) {
        // Skip entries with no header or timestamp.
        val header = obj["header"].asNonBlankString() ?: return
        val timeStr = obj["time"].asNonBlankString() ?: return
        // Entries with a missing header or an unparseable time are dropped without raising either
        // counter.
        val playedAtMs = LibraryFile.parseIsoMillis(timeStr) ?: return

        // Anything other than a YouTube Music entry is counted as ignored.
        if (header != "YouTube Music") {
            state.ignoredCount++
            return
        }

        // A subtitles element of the wrong shape is treated as having no artist.
        val subtitles = obj["subtitles"]?.let { sub ->
            if (sub is JsonArray && sub.all { it is JsonObject }) sub else null
        }

        val rawTitle = obj["title"].asNonBlankString()
        val hasLink = obj["titleUrl"].asNonBlankString() != null
        // Only the first subtitle is read, and any others are ignored.
        val rawArtist = subtitles?.firstOrNull()
            ?.let { (it as JsonObject)["name"].asNonBlankString() }

        // No track link, artist or title → unmatched, not counted as plays.
        if (!hasLink || rawArtist == null || rawTitle == null) {
            state.unmatchedCount++
            return
        }

        // "Watched Song" becomes "Song". The match is case-sensitive and needs the trailing space.
        val cleanTitle = rawTitle.removePrefix("Watched ").trim()
        // "Band - Topic" becomes "Band".
        val cleanArtist = rawArtist.removeSuffix(" - Topic").trim()
        // Guard against an entry that is present but blank after stripping.
        if (cleanTitle.isEmpty() || cleanArtist.isEmpty()) {
            state.unmatchedCount++
            return
        }

        state.entries.add(
            ImportedPlay(
                source = ImportSource.YOUTUBE_MUSIC,
                track = ImportedTrackRef(title = cleanTitle, artist = cleanArtist, album = null),
                playedAtMs = playedAtMs,
                ledgerKey = buildKey(cleanTitle, cleanArtist, playedAtMs),
            ),
        )
    }

    /**
     * [HistoryImportSource] for YouTube Music watch-history `.json` files. The companion
     * `watch-history.html` is skipped.
     */
    class HistoryImporter : HistoryImportSource {
        private val songs = ArrayList<ImportedPlay>()
        private var ignoredCount = 0
        private var unmatchedCount = 0
        private val files = ArrayList<String>()
        private var fileCount = 0

        override fun accepts(entryName: String): Boolean = isWatchHistoryJson(entryName)

        override fun shouldSkip(entryName: String): Boolean = isWatchHistoryHtml(entryName)

        override fun onSkipped(entryName: String) {
            files.add(entryName)
        }

        /**
         * toList returns a copy, so callers cannot change the internal list.
         */
        override val ignoredNames: List<String> get() = files.toList()

        override val skippedCount: Int get() = fileCount

        override fun readEntry(entryName: String, input: InputStream) {
            // This returns before fileCount++, so an HTML file is never counted.
            if (isWatchHistoryHtml(entryName)) return // HTML companion — no JSON array to stream
            fileCount++
            val state = ParseState()
            try {
                for (element in json.decodeToSequence(
                    input,
                    JsonElement.serializer(),
                    format = DecodeSequenceMode.ARRAY_WRAPPED,
                )) {
                    // A non-object element drops the whole file.
                    val obj = element as? JsonObject ?: return
                    parseEntry(obj, state)
                }
            } catch (_: Exception) {
                // Malformed JSON: this file yields nothing; earlier files are kept.
                return
            }
            // Results are merged only after the whole file has been read without error.
            songs += state.entries
            ignoredCount += state.ignoredCount
            unmatchedCount += state.unmatchedCount
        }

        override val bundle: ImportBundle get() = ImportBundle(
            plays = songs.sortedWith(SongTimeComparator()),
            skippedNotMusic = unmatchedCount,
            skippedPlainYouTube = ignoredCount,
        )
    }
}
