package app.renlevo.android.api.librarydoctor

import app.renlevo.android.model.librarydoctor.LyricsFound

/**
 * One song's lyrics fix, ready for review: the lyrics found, the song's path, the bytes of the
 * lyrics file it replaces (null for a new file), and whether the server shows lyrics from inside
 * the audio file now.
 */
class LyricsMatch(
    val found: LyricsFound,
    val path: String,
    val replacing: ByteArray?,
    private val writeOnly: Boolean,
) {
    fun replacesExisting(): Boolean = replacing != null

    fun usesEmbedded(): Boolean = writeOnly
}
