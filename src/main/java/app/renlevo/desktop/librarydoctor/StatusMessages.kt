/*
 * Builds the English texts the desktop Library Doctor shows, each a pure function of the counts,
 * progress or result objects handed in; the object holds no state.
 */
package app.renlevo.desktop.librarydoctor

import app.renlevo.android.api.librarydoctor.ArtistImageState
import app.renlevo.android.api.librarydoctor.ArtistImageStatus
import app.renlevo.android.api.librarydoctor.LibraryDoctorArtistImageProgress
import app.renlevo.android.model.librarydoctor.LibraryDoctor
import app.renlevo.android.model.librarydoctor.PlaceholderType

/** User-facing texts for the Library Doctor. */
object StatusMessages {
    fun writeAllLabel(count: Int): String = "Write All ($count)"

    fun deezerArtistLabel(name: String, fans: Int): String = "On Deezer as $name, $fans fans"

    fun notWrittenLabel(count: Int): String =
        "Not written, because of where the folder is: $count"

    /**
     * A null progress shows "Checking…"; in the other branches the non-null phase lets the
     * compiler treat progress as non-null.
     */
    fun progressLabel(progress: LibraryDoctorArtistImageProgress?): String =
        when (progress?.phase) {
            null -> "Checking…"
            LibraryDoctorArtistImageProgress.ArtistImagePhase.READING_SONGS ->
                "Reading songs: ${progress.done}"
            LibraryDoctorArtistImageProgress.ArtistImagePhase.CHECKING_ARTISTS ->
                "Checking artists: ${progress.done} of ${progress.total}"
            LibraryDoctorArtistImageProgress.ArtistImagePhase.ASKING_DEEZER ->
                "Asking Deezer: ${progress.done} of ${progress.total}"
        }

    /**
     * The first sentence always appears; the others are added only when their case applies, and
     * all are joined with one space. For processed 10, fixed 4, three items and two unfixable with
     * nothing else set, it reads "Artists checked: 10. With an artist image already: 4. Without
     * one or with a placeholder: 5."
     */
    fun stateSummary(state: ArtistImageState): String {
        val parts = mutableListOf<String>()
        parts += "Artists checked: ${state.processed}. With an artist image already: ${state.fixed}. " +
            "Without one or with a placeholder: ${state.items.size + state.unfixable.size}."
        if (state.skipped > 0) {
            parts += "Artists that are the only album artist of no album, so Navidrome reads no " +
                "artist image file for them: ${state.skipped}."
        }
        if (state.failed > 0) {
            parts += "Songs whose file was not found in your music folder: ${state.failed}."
        }
        // done is tested before running, so when both are set only the slow-down sentence is
        // added.
        if (state.done) {
            parts += "Deezer asked RenleVo to slow down, so ${state.total} artists were not looked up. " +
                "Try again later."
        } else if (state.running) {
            parts += "Stopped before the end: ${state.total} artists were not looked up on Deezer."
        }
        return parts.joinToString(" ")
    }

    /**
     * Placeholder texts name the file by its relative path, so a Last.fm star at Artist/artist.jpg
     * gives "Last.fm placeholder: Artist/artist.jpg".
     */
    fun statusLabel(status: ArtistImageStatus): String =
        when (status) {
            ArtistImageStatus.Missing -> "No artist image"
            is ArtistImageStatus.Placeholder ->
                when (status.kind) {
                    PlaceholderType.LAST_FM_STAR -> "Last.fm placeholder: ${status.relativePath}"
                    PlaceholderType.DEEZER_SILHOUETTE -> "Deezer placeholder: ${status.relativePath}"
                }
        }

    /**
     * SharedWith counts the other artists by the size of artistIds, so two ids read "Albums of 2
     * other artists".
     */
    fun refusalLabel(refusal: LibraryDoctor.Refusal): String =
        when (refusal) {
            LibraryDoctor.Refusal.NoAlbumOfItsOwn ->
                "This artist is the only album artist of no album, so Navidrome reads no artist " +
                    "image file for it."
            LibraryDoctor.Refusal.LibraryRoot ->
                "This artist's albums are directly in the music folder, so an artist.jpg there " +
                    "would show for every artist."
            is LibraryDoctor.Refusal.SharedWith ->
                "Albums of ${refusal.artistIds.size} other artists are in this folder too, so " +
                    "an artist.jpg there would show for them as well."
        }
}
