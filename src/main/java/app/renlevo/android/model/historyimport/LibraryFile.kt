/*
 * Turns the entries of a streaming-history data export into one ImportBundle of plays, liked
 * tracks, albums and artists, and playlists. classify sorts each entry by its file name alone, and
 * HistoryImporter.readEntry uses that kind to pick a parser. Play files are streamed element by
 * element into one of two PlayTally accumulators, one for the extended format and one for the
 * account format. Library and playlist files are read whole. The bundle getter merges and sorts
 * what has been gathered, so every entry should be read before bundle is taken.
 */
package app.renlevo.android.model.historyimport

import java.io.InputStream
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.DecodeSequenceMode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeToSequence

object LibraryFile {

    /**
     * Only minute precision is accepted, and Locale.ROOT keeps parsing independent of the device
     * locale.
     */
    private val timestampFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT)

    private val json = Json { ignoreUnknownKeys = true }

    enum class FileKind { EXTENDED, ACCOUNT, LIBRARY, PLAYLIST, OTHER }

    /**
     * The knowledge of which file in a GDPR export means what. Kept as pure string matching
     * so it can be pinned down by tests without touching ZIP parsing.
     */
    fun classify(name: String): FileKind {
        // Lowercasing makes matching case-insensitive, so "StreamingHistory0.JSON" becomes
        // "streaminghistory0.json" and classifies as ACCOUNT.
        val lower = name.lowercase()
        if (!lower.endsWith(".json")) return FileKind.OTHER
        return when {
            // Order matters here: the podcast prefix must be tested before the plain
            // "streaminghistory" prefix, or podcast files would be read as account history.
            lower.startsWith("streaming_history_audio") ||
                lower.startsWith("endsong") -> FileKind.EXTENDED
            lower.startsWith("streaminghistory_podcast") -> FileKind.OTHER
            lower.startsWith("streaminghistory") -> FileKind.ACCOUNT
            // This is an exact match, so any prefixed or suffixed library file name falls through
            // to OTHER.
            lower == "yourlibrary.json" -> FileKind.LIBRARY
            lower.startsWith("playlist") -> FileKind.PLAYLIST
            else -> FileKind.OTHER
        }
    }

    /** Name-only check whether a file in the export is read at all. */
    fun isSupported(name: String): Boolean = classify(stripPath(name)) != FileKind.OTHER

    /**
     * Dedupe key: the encoded title plus the play time bucketed to the minute (in seconds).
     */
    fun trackKey(title: String, playedAtMs: Long): String {
        // floorDiv rounds down even for negative times. For example, 1_700_000_059_999 ms becomes
        // 1_700_000_059 s, then minute 28_333_334, giving a bucket of 1_700_000_040.
        val bucket = playedAtMs.floorDiv(1000L).floorDiv(60L) * 60
        return "spotify|${TrackKeyEncoder.encode(title)}|$bucket"
    }

    /** Parses an ISO-8601 instant, falling back to a timestamp with an explicit offset. */
    fun parseIsoMillis(text: String): Long? =
        try {
            // If both parsers fail, the result is null, and callers then drop the entry.
            Instant.parse(text).toEpochMilli()
        } catch (e: Exception) {
            try {
                OffsetDateTime.parse(text).toInstant().toEpochMilli()
            } catch (e2: Exception) {
                null
            }
        }

    /**
     * The classic Spotify export carries no zone in `endTime` ("yyyy-MM-dd HH:mm"); it is
     * read as UTC.
     */
    fun parseLocalMillis(text: String): Long? =
        try {
            // "2023-05-01 14:30" becomes the start of that minute in UTC. Text that also carries
            // seconds does not match the pattern and yields null.
            LocalDateTime.parse(text, timestampFormatter).toInstant(ZoneOffset.UTC).toEpochMilli()
        } catch (e: Exception) {
            null
        }

    /**
     * Both '/' and '\' separators are stripped, so "a/b\StreamingHistory0.json" becomes
     * "StreamingHistory0.json".
     */
    private fun stripPath(path: String): String =
        path.substringAfterLast('/').substringAfterLast('\\')

    /**
     * Numbers, JsonNull, objects, arrays and blank or whitespace-only strings all yield null.
     */
    private fun JsonElement?.stringOrNull(): String? =
        (this as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()?.takeIf { it.isNotEmpty() }

    private fun JsonElement?.intOrNull(): Int? {
        val primitive = this as? JsonPrimitive ?: return null
        // String values are parsed as ints; numbers are read as doubles and truncated.
        return if (primitive.isString) primitive.content.trim().toIntOrNull()
        else primitive.content.toDoubleOrNull()?.toInt()
    }

    /**
     * Accumulates imported plays plus counts of short and non-music entries for one file or one
     * history format.
     */
    private class PlayTally {
        val plays = mutableListOf<ImportedPlay>()
        var shortPlays = 0
        var skipped = 0

        /**
         * Appends without deduplicating, so the same play found in two files is kept twice.
         */
        fun mergeFrom(other: PlayTally) {
            plays += other.plays
            shortPlays += other.shortPlays
            skipped += other.skipped
        }
    }

    /**
     * Keeps state across readEntry calls, so one instance gathers a single export.
     */
    class HistoryImporter : HistoryImportSource {

        private val extendedTally = PlayTally()
        private val accountTally = PlayTally()
        /**
         * This is set before parsing, so a failed or empty account file still counts for
         * ignoredAccountHistory.
         */
        private var hasAccountHistory = false
        private val tracks = mutableListOf<ImportedTrackRef>()
        private val albums = mutableListOf<ImportedAlbumRef>()
        private val artists = mutableListOf<String>()
        private val playlists = mutableListOf<ImportedPlaylist>()

        override fun accepts(name: String): Boolean = isSupported(name)

        override fun readEntry(name: String, stream: InputStream) {
            when (classify(stripPath(name))) {
                // A null tally means the whole file is discarded, including entries handled before
                // the failure, because tallies merge only on success.
                FileKind.EXTENDED -> parseEntries(stream, ::addExtendedEntry)?.let { extendedTally.mergeFrom(it) }
                FileKind.ACCOUNT -> {
                    hasAccountHistory = true
                    parseEntries(stream, ::addAccountEntry)?.let { accountTally.mergeFrom(it) }
                }
                FileKind.LIBRARY -> importLibrary(stream)
                FileKind.PLAYLIST -> importPlaylists(stream)
                FileKind.OTHER -> Unit
            }
        }

        /**
         * The bundle is recomputed and re-sorted on every access, and its lists are copies of the
         * gathered state.
         */
        override val bundle: ImportBundle get() {
            // The choice depends on imported plays, not on files read. Extended files holding only
            // short or non-music entries let account history in, and their counts are still
            // merged.
            val hasExtended = extendedTally.plays.isNotEmpty()
            // Account history is used only when there is no extended history.
            val combined = PlayTally().apply {
                mergeFrom(extendedTally)
                if (!hasExtended) mergeFrom(accountTally)
            }
            return ImportBundle(
                plays = combined.plays.sortedBy { it.playedAtMs },
                likedSongs = tracks.toList(),
                likedAlbums = albums.toList(),
                likedArtists = artists.toList(),
                playlists = playlists.toList(),
                skippedShort = combined.shortPlays,
                skippedNotMusic = combined.skipped,
                ignoredAccountHistory = hasExtended && hasAccountHistory,
            )
        }

        /**
         * Streams the top-level array element by element so large files never need to be parsed
         * all at once. Returns null if reading fails or an element is not an object.
         */
        private fun parseEntries(
            stream: InputStream,
            handler: (JsonObject, PlayTally) -> Unit,
        ): PlayTally? {
            val tally = PlayTally()
            return try {
                // Throws if the top level is not an array, which turns into null. The return
                // inside forEach exits parseEntries itself on the first non-object element.
                json.decodeToSequence(stream, JsonElement.serializer(), DecodeSequenceMode.ARRAY_WRAPPED)
                    .forEach { element ->
                        handler(element as? JsonObject ?: return null, tally)
                    }
                tally
            } catch (e: Exception) {
                null
            }
        }

        private fun addExtendedEntry(entry: JsonObject, tally: PlayTally) {
            // An entry with a missing or unparseable ts is dropped without being counted as either
            // skipped or short.
            val playedAt = entry["ts"].stringOrNull()?.let { parseIsoMillis(it) } ?: return
            // Any one episode or audiobook field marks the entry as non-music, even if a track
            // name is present.
            val isNonTrack = entry["spotify_episode_uri"].stringOrNull() != null ||
                entry["episode_name"].stringOrNull() != null ||
                entry["audiobook_title"].stringOrNull() != null
            val title = entry["master_metadata_track_name"].stringOrNull()
            if (isNonTrack || title == null) {
                tally.skipped++
                return
            }
            // A missing or unreadable ms_played counts as 0, so the entry becomes a short play.
            val msPlayed = entry["ms_played"].intOrNull() ?: 0
            // Plays shorter than 30 seconds are counted as short plays and not imported.
            if (msPlayed < 30_000) {
                tally.shortPlays++
                return
            }
            // A missing artist becomes an empty string, and the album may stay null. The ledger
            // key is built from ts, the end time: with ts at 12:00:45 and 200_000 ms played,
            // playedAtMs is 11:57:25 but the key bucket is 12:00:00.
            val artist = entry["master_metadata_album_artist_name"].stringOrNull().orEmpty()
            val album = entry["master_metadata_album_album_name"].stringOrNull()
            // The play time stored is ts minus the time played.
            tally.plays += ImportedPlay(
                source = ImportSource.SPOTIFY,
                track = ImportedTrackRef(title, artist, album),
                playedAtMs = playedAt - msPlayed,
                ledgerKey = trackKey(title, playedAt),
            )
        }

        private fun addAccountEntry(entry: JsonObject, tally: PlayTally) {
            // endTime has only minute precision, so the derived start time is exact only to that
            // minute.
            val playedAt = entry["endTime"].stringOrNull()?.let { parseLocalMillis(it) } ?: return
            val title = entry["trackName"].stringOrNull()
            if (title == null) {
                tally.skipped++
                return
            }
            // This is the same 30-second threshold as the extended format, and a missing msPlayed
            // again counts as a short play.
            val msPlayed = entry["msPlayed"].intOrNull() ?: 0
            if (msPlayed < 30_000) {
                tally.shortPlays++
                return
            }
            // The account format carries no album, so the track reference gets a null album.
            val artist = entry["artistName"].stringOrNull().orEmpty()
            // The play time stored is endTime minus the time played.
            tally.plays += ImportedPlay(
                source = ImportSource.SPOTIFY,
                track = ImportedTrackRef(title, artist, null),
                playedAtMs = playedAt - msPlayed,
                ledgerKey = trackKey(title, playedAt),
            )
        }

        private fun readJsonObject(stream: InputStream): JsonObject? =
            try {
                // Unlike parseEntries, this reads the whole stream into memory. A root that is not
                // an object, or invalid JSON, gives null, and the file is ignored.
                json.parseToJsonElement(stream.readBytes().toString(Charsets.UTF_8)) as? JsonObject
            } catch (e: Exception) {
                null
            }

        /**
         * This is all or nothing: a missing key, a non-array value or a single non-object element
         * yields an empty list.
         */
        private fun JsonElement?.asObjectList(): List<JsonObject> =
            (this as? JsonArray)?.takeIf { array -> array.all { it is JsonObject } }
                ?.map { it as JsonObject }
                .orEmpty()

        /** Reads a track's title, artist and album from any of their known keys. */
        private fun parseTrack(obj: JsonObject): ImportedTrackRef? {
            val title = obj["track"].stringOrNull()
                ?: obj["trackName"].stringOrNull()
                ?: obj["name"].stringOrNull()
                ?: return null
            // "artist" wins over "artistName", and when neither is present the artist is an empty
            // string.
            val artist = obj["artist"].stringOrNull() ?: obj["artistName"].stringOrNull().orEmpty()
            val album = obj["album"].stringOrNull() ?: obj["albumName"].stringOrNull()
            return ImportedTrackRef(title, artist, album)
        }

        /**
         * YourLibrary.json holds saved tracks, albums and artists in one file.
         */
        private fun importLibrary(stream: InputStream) {
            val root = readJsonObject(stream) ?: return
            // Appends to the shared list, dropping entries without a title, so repeated library
            // files accumulate.
            root["tracks"].asObjectList().mapNotNullTo(tracks) { parseTrack(it) }
            // Albums without any title key are skipped, while a missing artist becomes an empty
            // string.
            root["albums"].asObjectList().forEach { entry ->
                val title = entry["album"].stringOrNull()
                    ?: entry["albumName"].stringOrNull()
                    ?: entry["name"].stringOrNull()
                    ?: return@forEach
                val artist = entry["artist"].stringOrNull() ?: entry["artistName"].stringOrNull().orEmpty()
                albums += ImportedAlbumRef(artist, title)
            }
            // Artists with none of the three name keys are skipped.
            root["artists"].asObjectList().forEach { entry ->
                (entry["name"].stringOrNull()
                    ?: entry["artist"].stringOrNull()
                    ?: entry["artistName"].stringOrNull())
                    ?.let { artists += it }
            }
        }

        private fun importPlaylists(stream: InputStream) {
            val root = readJsonObject(stream) ?: return
            // Playlists without a name are skipped. Only items whose "track" value is an object
            // with a title become tracks, and other items are dropped.
            root["playlists"].asObjectList().forEach { playlist ->
                val name = playlist["name"].stringOrNull() ?: return@forEach
                val playlistTracks = playlist["items"].asObjectList().mapNotNull { item ->
                    (item["track"] as? JsonObject)?.let(::parseTrack)
                }
                this.playlists += ImportedPlaylist(name, playlistTracks)
            }
        }
    }
}
