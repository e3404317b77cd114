/*
 * Turns a search string into free text plus optional artist, album, genre and year filters, then
 * uses those filters to narrow albums, tracks and artists. parse runs tokenize, which hands each
 * token to parseToken; year values then go through parseYears, and tokens that don't form a known
 * filter join the free text. All matching goes through matchesText, which compares normalized word
 * sets, and applyTo runs the three match methods over a SearchResults.
 */
package app.renlevo.android.model

import java.text.Normalizer

data class LibraryQuery(
    private val text: String,
    val artist: String?,
    private val album: String?,
    val genre: String?,
    val years: IntRange?,
) {
    /**
     * Free text is ignored here, so a plain query with no key:value filters reports no criteria.
     */
    val hasCriteria: Boolean
        get() = artist != null || album != null || genre != null || years != null

    /**
     * Falls back to the album filter and then to the artist filter, so "album:Blue" gives empty
     * text and a display text of "Blue".
     */
    val displayText: String
        get() = text.ifBlank { album ?: artist.orEmpty() }

    fun matchesAlbum(album: Album): Boolean {
        artist?.let {
            // The filter passes when any one name, either the album artist or a credit, contains
            // every search word.
            val artistNames = listOfNotNull(album.artist) + album.credits.map { credit -> credit.name }
            if (artistNames.none { name -> matchesText(name, it) }) return false
        }
        this.album?.let {
            if (!matchesText(album.name, it)) return false
        }
        genre?.let {
            val albumGenres = listOfNotNull(album.genre) + album.genres
            if (albumGenres.none { genre -> matchesText(genre, it) }) return false
        }
        years?.let {
            // An item with no year is rejected whenever a year filter is set.
            val year = album.year ?: return false
            if (year !in it) return false
        }
        return true
    }

    fun matchesTrack(track: Track): Boolean {
        artist?.let {
            val artistNames = listOfNotNull(track.artist, track.albumArtist) +
                track.credits.map { credit -> credit.name }
            if (artistNames.none { name -> matchesText(name, it) }) return false
        }
        this.album?.let {
            // A missing album name counts as empty, so the track fails unless the filter has no
            // letter or digit words.
            if (!matchesText(track.album.orEmpty(), it)) return false
        }
        genre?.let {
            val trackGenres = listOfNotNull(track.genre) + track.genres
            if (trackGenres.none { genre -> matchesText(genre, it) }) return false
        }
        years?.let {
            val year = track.year ?: return false
            if (year !in it) return false
        }
        return true
    }

    // Artists can only be matched when no album, genre or year filter is set.
    fun matchesArtist(artist: Artist): Boolean {
        if (album != null || genre != null || years != null) return false
        // With no artist filter, every artist passes.
        return this.artist?.let { matchesText(artist.name, it) } ?: true
    }

    fun applyTo(results: SearchResults): SearchResults =
        SearchResults(
            artists = results.artists.filter { artist -> matchesArtist(artist) },
            albums = results.albums.filter { album -> matchesAlbum(album) },
            tracks = results.tracks.filter { track -> matchesTrack(track) },
        )

    companion object {
        private val queryKeys = setOf("artist", "album", "genre", "year")

        fun parse(input: String): LibraryQuery {
            var artist: String? = null
            var album: String? = null
            var genre: String? = null
            var years: IntRange? = null
            val freeText = mutableListOf<String>()

            // A key that appears more than once keeps its last value.
            for (token in tokenize(input)) {
                val filter = token.filter
                if (filter == null) {
                    freeText += token.raw
                    continue
                }
                val (key, value) = filter
                when (key) {
                    "artist" -> artist = value
                    "album" -> album = value
                    "genre" -> genre = value
                    "year" -> {
                        val parsed = parseYears(value)
                        if (parsed == null) {
                            // A year that doesn't parse stays in the free text with its key, for
                            // example "year:199x".
                            freeText += token.raw
                        } else {
                            years = parsed
                        }
                    }
                }
            }

            return LibraryQuery(
                text = freeText.joinToString(" ").trim(),
                artist = artist,
                album = album,
                genre = genre,
                years = years,
            )
        }

        // Accepts a single year, a decade such as "1990s", or a range "1990-1995" / "1990..1995".
        fun parseYears(value: String): IntRange? {
            val text = value.trim()
            val exact = Regex("^(\\d{4})$").matchEntire(text)
            if (exact != null) {
                val year = exact.groupValues[1].toInt()
                return year..year
            }
            val decade = Regex("^(\\d{4})s$").matchEntire(text)
            if (decade != null) {
                val start = decade.groupValues[1].toInt()
                // "1990s" gives 1990..1999, while "1995s" is rejected.
                if (start % 10 != 0) return null
                return start..start + 9
            }
            val range = Regex("^(\\d{4})\\s*(?:-|\\.\\.)\\s*(\\d{4})$").matchEntire(text)
            if (range != null) {
                val left = range.groupValues[1].toInt()
                val right = range.groupValues[2].toInt()
                // Reversed bounds are put in order, so "1995-1990" gives 1990..1995.
                return minOf(left, right)..maxOf(left, right)
            }
            return null
        }

        // raw is the token's text; filter is the lowercased key and unquoted value when the token
        // is a recognized filter.
        private class Token(val raw: String, val filter: Pair<String, String>?)

        // Splits on whitespace; a quote opening a token or following ':' keeps spaces until it closes.
        private fun tokenize(input: String): List<Token> {
            val tokens = mutableListOf<Token>()
            var index = 0
            val value = input.trim()
            while (index < value.length) {
                while (index < value.length && value[index].isWhitespace()) index++
                if (index >= value.length) break

                val start = index
                var quote: Char? = null
                while (index < value.length) {
                    val char = value[index]
                    if (quote != null) {
                        // A quote that never closes runs on to the end of the input.
                        if (char == quote) quote = null
                    } else if (char == '"' || char == '\'') {
                        // A quote in the middle of a word, as in don't, does not open a quoted
                        // span.
                        if (index == start || value[index - 1] == ':') quote = char
                    } else if (char.isWhitespace()) {
                        break
                    }
                    index++
                }
                tokens += parseToken(value.substring(start, index))
            }
            return tokens
        }

        private fun parseToken(token: String): Token {
            val separator = token.indexOf(':')
            // A token with no colon, or one that starts with a colon, is plain text.
            if (separator <= 0) return Token(unquote(token), null)
            // Keys are case-insensitive, so "Artist:x" works the same as "artist:x".
            val key = token.substring(0, separator).lowercase()
            if (key !in queryKeys) return Token(unquote(token), null)
            val value = unquote(token.substring(separator + 1)).trim()
            // An empty value such as "artist:" or 'genre:""' falls back to free text; a valid
            // filter keeps its raw text unchanged.
            return if (value.isEmpty()) Token(unquote(token), null) else Token(token, key to value)
        }

        private fun unquote(value: String): String =
            if (value.length >= 2 && (value.first() == '"' || value.first() == '\'') && value.last() == value.first()) {
                value.substring(1, value.length - 1)
            } else {
                value
            }

        // True when every word of the search occurs among the words of the value.
        fun matchesText(value: String, search: String): Boolean {
            val searchWords = splitWords(search)
            if (searchWords.isEmpty()) return true
            // Order and repeats don't matter, so the search "love love" matches "Love Song".
            val valueWords = splitWords(value).toSet()
            return searchWords.all(valueWords::contains)
        }

        // Strips diacritics, lowercases and splits on anything that is not a letter or digit.
        private fun splitWords(value: String): List<String> =
            Normalizer.normalize(value, Normalizer.Form.NFKD)
                .replace(Regex("\\p{M}+"), "")
                .lowercase()
                .split(Regex("[^\\p{L}\\p{N}]+"))
                .filter(String::isNotEmpty)
    }
}
