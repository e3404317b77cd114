package app.renlevo.android.model.historyimport

import java.net.URLEncoder
import java.util.Locale

/**
 * Encodes a title or an artist for an import ledger key: trimmed, lower-cased and percent-encoded,
 * so that case and spacing do not split one play in two and a '|' in a name cannot break the
 * key's fields.
 */
object TrackKeyEncoder {
    fun encode(text: String): String = URLEncoder.encode(text.trim().lowercase(Locale.ROOT), Charsets.UTF_8)

    fun encodeTitle(title: String): String = encode(title)

    fun encodeArtist(artist: String): String = encode(artist)
}
