/*
 * Lists the library checks; each one serializes under the same string as its rawValue. Each check
 * is also ranked by severity and gets its display title from DoctorMessages.
 */
package app.renlevo.android.model.librarydoctor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import app.renlevo.android.model.librarydoctor.DoctorMessages

@Serializable
enum class LibraryDoctorCheck(val rawValue: String) {
    @SerialName("splitAlbums") SPLIT_ALBUMS("splitAlbums"),
    @SerialName("compilationNotMarked") COMPILATION_NOT_MARKED("compilationNotMarked"),
    @SerialName("trackNumbers") TRACK_NUMBERS("trackNumbers"),
    @SerialName("missingCover") MISSING_COVER("missingCover"),
    @SerialName("damagedText") DAMAGED_TEXT("damagedText"),
    @SerialName("duplicateImports") DUPLICATE_IMPORTS("duplicateImports"),
    @SerialName("partialAlbums") PARTIAL_ALBUMS("partialAlbums");

    /**
     * Only split albums and unmarked compilations count as severe, and only partial albums are
     * informational; the other four checks are neither.
     */
    val isSevere: Boolean get() = this == SPLIT_ALBUMS || this == COMPILATION_NOT_MARKED
    val isInformational: Boolean get() = this == PARTIAL_ALBUMS
    val title: String get() = DoctorMessages.checkLabel(this)
}
