package app.renlevo.android.api.librarydoctor

/**
 * One artist as shown by the artist image wizard.
 *
 * @property artistId The id of the artist.
 * @property artistName Human artist display name.
 * @property folder The current folder name.
 * @property status [ArtistImageStatus] of the current state.
 * @property placeholders Placeholder entries, keyed by name.
 * @property proposal The proposed result for this artist.
 */
data class LibraryDoctorArtistImageCandidate(
    val artistId: String,
    val artistName: String,
    val folder: String,
    val status: ArtistImageStatus,
    val placeholders: Map<String, String>,
    val proposal: ArtistLookupResult,
)
