/*
 * Pairs one page of stored songs with a count of rows sent.
 */
package app.renlevo.android.api.librarydoctor

data class LibraryDoctorStoredSongPage(
	val songs: List<LibraryDoctorStoredSong>,
	val rowsSent: Int,
)
