/*
 * One listened or loved track; album, image and play time are optional.
 */
package app.renlevo.android.api.enrich

data class LastFmPlay(
    val title: String,
    val artist: String,
    val album: String? = null,
    val imageUrl: String? = null,
    val playedAtMs: Long? = null,
)
