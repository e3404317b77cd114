/*
 * Plain value holder pairing one album's details with its tracks; year and coverArtId may be null.
 */
package app.renlevo.android.model

data class WorkRecording(
    val albumId: String,
    val albumName: String,
    val artist: String,
    val year: Int?,
    val coverArtId: String?,
    val tracks: List<Track>,
)
