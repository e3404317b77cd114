/*
 * Builds device paths under /Music for tracks, and every folder and file name passes through
 * sanitize. buildPath picks a layout: a user template rendered by RockboxPathTemplate, the folders
 * of the track's server path from PathParser, or artist/album/numbered title. The template and
 * server modes fall through to the default layout when rendering or parsing returns null.
 */
package app.renlevo.desktop.rockbox

import app.renlevo.android.model.Track
import java.util.Locale

object TrackPathBuilder {
    /**
     * These are the characters that are invalid in Windows file names.
     */
    private val INVALID_CHARS = setOf('\\', '/', ':', '*', '?', '"', '<', '>', '|')

    /**
     * Replaces invalid characters and control characters below space with spaces, collapses runs
     * of whitespace, and trims spaces and dots at both ends. For example, " AC/DC: Live... "
     * becomes "AC DC Live".
     */
    fun sanitize(value: String, fallback: String): String {
        var s = buildString {
            value.forEach { ch ->
                append(if (ch in INVALID_CHARS || ch < ' ') ' ' else ch)
            }
        }.split("\\s+".toRegex()).filter { it.isNotEmpty() }.joinToString(" ").trim { it == ' ' || it == '.' }
        // The cut to 120 characters may end on a space or dot, so the trim is repeated; an empty
        // result falls back.
        if (s.length > 120) s = s.take(120).trim { it == ' ' || it == '.' }
        return s.ifEmpty { fallback }
    }

    /**
     * For example, (7, 2) gives "2-07", (7, 1) gives "07" and (123, null) gives "123"; a null or
     * non-positive track number gives "", so the file name gets no number prefix.
     */
    fun formatTrackNumber(trackNumber: Int?, discNumber: Int?): String {
        if (trackNumber == null || trackNumber <= 0) return ""
        val base = "%02d".format(Locale.ROOT, trackNumber)
        return if (discNumber != null && discNumber > 1) "$discNumber-$base" else base
    }

    fun buildFilePath(
        artist: String,
        album: String,
        title: String,
        trackNumber: Int?,
        discNumber: Int?,
        extension: String,
    ): String {
        val safeArtist = sanitize(artist, "Unknown Artist")
        val safeAlbum = sanitize(album, "Unknown Album")
        val safeTitle = sanitize(title, "Untitled")
        val num = formatTrackNumber(trackNumber, discNumber)
        // For example, "2-07 Song.mp3"; without a number the file name is just "Song.mp3".
        val file = if (num.isEmpty()) "$safeTitle.$extension" else "$num $safeTitle.$extension"
        return "/Music/$safeArtist/$safeAlbum/$file"
    }

    fun buildPath(
        track: Track,
        extension: String,
        mode: FolderMode,
        template: String,
    ): String {
        // The last rendered segment is the file name and the segments before it become folders.
        if (mode == FolderMode.TEMPLATE) {
            val values = RockboxPathTemplate.toValues(track)
            RockboxPathTemplate.renderPath(template, values)?.let { segments ->
                val parents = segments.dropLast(1).map { sanitize(it, "Unknown") }
                val leaf = sanitize(segments.last(), "Untitled")
                val file = "$leaf.$extension"
                return "/" + (listOf("Music") + parents + file).joinToString("/")
            }
        }

        // Keeps the server folder structure but uses the caller's extension in place of the
        // original one.
        if (mode == FolderMode.SERVER) {
            PathParser.parse(track.path)?.let { parts ->
                val folders = parts.folders.map { sanitize(it, "Unknown") }
                val leaf = sanitize(parts.stem, "Untitled")
                val file = "$leaf.$extension"
                return "/" + (listOf("Music") + folders + file).joinToString("/")
            }
        }

        // Default layout, also reached when template rendering or path parsing returns null; a
        // null album sanitizes to "Unknown Album".
        return buildFilePath(
            resolveArtist(track),
            track.album ?: "",
            track.title,
            track.trackNumber,
            track.discNumber,
            extension,
        )
    }
}
