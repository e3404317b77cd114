package app.renlevo.android.model

import java.net.URLEncoder

/**
 * Pure last.fm / MusicBrainz / ListenBrainz URL construction for artist, album and track links.
 */
object ExternalLinks {

    /** Percent-encode a trimmed path component (space → `%20`). */
    private fun encodeComponent(value: String): String =
        URLEncoder.encode(value.trim(), "UTF-8").replace("+", "%20")

    /** last.fm artist page, or null when the name is empty/blank. */
    fun artistUrl(name: String?): String? {
        // A blank name gives null. encodeComponent trims, so " Foo " becomes "Foo".
        val n = name?.takeIf { it.isNotBlank() } ?: return null
        // URLEncoder writes a space as "+" and a literal "+" as "%2B", so the replace only touches
        // spaces: "AC/DC" becomes "AC%2FDC".
        return "https://www.last.fm/music/" + encodeComponent(n)
    }

    /** last.fm album page, or null when either name is empty/blank. */
    fun albumUrl(artistName: String?, albumTitle: String?): String? {
        val a = artistName?.takeIf { it.isNotBlank() } ?: return null
        val b = albumTitle?.takeIf { it.isNotBlank() } ?: return null
        // Each part is encoded separately, so a "/" in a name stays inside its own path segment.
        return "https://www.last.fm/music/" + encodeComponent(a) + "/" + encodeComponent(b)
    }

    /** MusicBrainz artist search, or null when the name is empty/blank. */
    fun musicBrainzArtistSearchUrl(name: String?): String? {
        val n = name?.takeIf { it.isNotBlank() } ?: return null
        return "https://musicbrainz.org/search?query=" + encodeComponent(n) + "&type=artist"
    }

    /** last.fm track page (`/music/<artist>/_/<track>`), or null when either name is empty/blank. */
    fun trackUrl(artistName: String?, trackTitle: String?): String? {
        val a = artistName?.takeIf { it.isNotBlank() } ?: return null
        val t = trackTitle?.takeIf { it.isNotBlank() } ?: return null
        // The literal "_" segment separates artist and track.
        return "https://www.last.fm/music/" + encodeComponent(a) + "/_/" + encodeComponent(t)
    }

    /**
     * ListenBrainz artist page for a MusicBrainz artist id. Without an id, falls back to the
     * MusicBrainz artist search for [artistName].
     */
    fun listenBrainzArtistUrl(artistMbid: String?, artistName: String?): String? {
        // The id is trimmed first, so a blank id falls back instead of yielding an empty path.
        artistMbid?.trim()?.takeIf { it.isNotEmpty() }?.let { mbid ->
            return "https://listenbrainz.org/artist/" + encodeComponent(mbid) + "/"
        }
        // This is null when the name is blank too.
        return musicBrainzArtistSearchUrl(artistName)
    }

    /**
     * ListenBrainz player page for a recording MBID. Without one, falls back to a ListenBrainz
     * artist-name search. Returns null only when there is no track id and no artist name.
     */
    fun listenBrainzTrackUrl(trackMbid: String?, artistName: String?): String? {
        // A track MBID takes precedence over the artist name.
        trackMbid?.takeIf { it.isNotBlank() }?.let {
            return "https://listenbrainz.org/player/?recording_mbids=" + encodeComponent(it)
        }
        artistName?.takeIf { it.isNotBlank() }?.let {
            return "https://listenbrainz.org/search/?search_term=" + encodeComponent(it) +
                "&search_type=artist"
        }
        // Reached only when both inputs are null or blank.
        return null
    }
}
