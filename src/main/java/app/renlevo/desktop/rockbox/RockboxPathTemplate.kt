package app.renlevo.desktop.rockbox

import app.renlevo.android.model.Track
import java.util.Locale

/**
 * Pure renderer for the simplified directive-based path template. A template like
 * `%albumartist%/%year% %album%/%track% %title%` is a list of path segments (split on `/`); each
 * segment substitutes the [tokens] from the track's [Values], strips separators with no content,
 * and collapses leftover whitespace. A template whose final segment uses `%title%` is a file
 * template; otherwise it is a folder-only template and [renderPath] returns null.
 */
object RockboxPathTemplate {
    val tokens: List<String> = listOf(
        "%albumartist%",
        "%artist%",
        "%year%",
        "%album%",
        "%disc%",
        "%track%",
        "%title%",
    )

    // Matches a run of two or more dashes, with optional whitespace around each, as one separator.
    private val  DASH_RUN_PATTERN =
        Regex("(?U)(\\s*-\\s*){2,}")

    // Matches a run of two or more whitespace characters.
    private val  WHITESPACE_RUN_PATTERN =
        Regex("(?U)\\s{2,}")

    /**
     * True when the template's final non-empty segment uses `%title%`.
     */
    fun isTitleTemplate(template: String): Boolean {
        val parts = template.split('/')
        val lastSegment = parts.lastOrNull { it.isNotEmpty() } ?: ""
        return lastSegment.contains("%title%")
    }

    /**
     * Renders [template] against [values] into path segments. Each token is replaced in every
     * segment, then each segment's separators are cleaned up; empty, `.` and `..` segments are
     * dropped. Returns null for a folder-only template or when there is nothing usable.
     */
    fun renderPath(template: String, values: Values): List<String>? {
        if (!isTitleTemplate(template)) {
            return null
        }
        // The year is cut to its first four characters, so 19991 renders "1999".
        val year = values.year?.toString()?.take(4)
            ?: ""
        // Disc 1 renders blank, so single-disc albums show no disc number.
        val disc = values.disc?.takeIf { it > 1 }?.toString()
            ?: ""
        // The track number is zero-padded to two digits (3 → "03"). Locale.ROOT keeps the digits
        // ASCII.
        val track = values.track?.let { String.format(Locale.ROOT, "%02d", it) } ?: ""
        val substitutions =
            listOf(
                Pair("%albumartist%", values.albumArtist ?: values.artist ?: ""),
                Pair("%artist%", values.artist ?: ""),
                Pair("%year%", year),
                Pair("%album%", values.album ?: ""),
                Pair("%disc%", disc),
                Pair("%track%", track),
                Pair("%title%", values.title))
        val segments = mutableListOf<String>()
        for (raw in template.split('/').filter { it.isNotEmpty() }) {
            // Reject traversal segments outright rather than rendering them.
            if (raw == "." || raw == "..") {
                continue
            }
            var s = raw
            for ((token, value) in substitutions) {
                s = s.replace(token, value)
            }
            val cleaned = cleanSeparators(s)
            // A segment that is empty after cleanup, such as one holding only a missing album, is
            // dropped rather than kept as an empty folder name.
            if (!cleaned.isEmpty() && cleaned != "." && cleaned != "..") {
                segments.add(cleaned)
            }
        }
        if (segments.isEmpty()) {
            return null
        }
        return segments
    }

    /** Maps a track to its template values. */
    fun toValues(track: Track): Values {
        return Values(
            resolveArtist(track),
            track.artist,
            track.year,
            track.album,
            track.discNumber,
            track.trackNumber,
            track.title,
        )
    }

    /**
     * Collapses separators left stranded next to empty tokens: a run of two or more dashes becomes a
     * single spaced dash, adjacent whitespace becomes one space, then leading/trailing dashes,
     * underscores and spaces are stripped.
     */
    fun cleanSeparators(s: String): String {
        var r = DASH_RUN_PATTERN.replace(s, " - ")
        r = WHITESPACE_RUN_PATTERN.replace(r, " ")
        // Only spaces, dashes and underscores are trimmed. Other edge punctuation stays.
        return r.trim(' ', '-', '_')
    }

    /** Template values for one track; null fields render as blank. */
    data class Values(
        val albumArtist: String?,
        val artist: String?,
        val year: Int?,
        val album: String?,
        val disc: Int?,
        val track: Int?,
        val title: String,
    )
}
