/*
 * Progress of an artist-image run: its current phase, with done counted against total.
 */
package app.renlevo.android.api.librarydoctor

data class LibraryDoctorArtistImageProgress(
    val phase: ArtistImagePhase,
    val done: Int,
    val total: Int,
) {
    enum class ArtistImagePhase {
        READING_SONGS,
        CHECKING_ARTISTS,
        ASKING_DEEZER,
    }
}
