package app.renlevo.android.model

import java.text.Normalizer
import java.util.Locale

/** Keys that match a song across sources by its title and artist, and the artist a song is shown under. */
object KeyBuilder {
    /** Case, accents and punctuation are ignored: "Beyoncé – Halo!" and "beyonce halo" give one key. */
    fun buildKey(title: String, artist: String): String = "${normalize(artist)}\u0000${normalize(title)}"

    fun key(title: String?, artist: String?): String = buildKey(title.orEmpty(), artist.orEmpty())

    /** The track's artist, or its album artist when it names none. */
    fun artistDisplay(track: Track): String = track.artist?.takeIf { it.isNotBlank() } ?: track.albumArtist.orEmpty()

    private fun normalize(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase(Locale.ROOT)
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim()
}
