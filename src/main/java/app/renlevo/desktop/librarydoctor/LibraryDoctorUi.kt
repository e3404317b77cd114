package app.renlevo.desktop.librarydoctor

import app.renlevo.android.model.librarydoctor.LibraryDoctorCheck

/** Whether the Library Doctor panel is open, and which check it shows. */
internal data class LibraryDoctorUi(
    val isOpen: Boolean = false,
    val selectedCheck: LibraryDoctorCheck = LibraryDoctorCheck.SPLIT_ALBUMS,
    /** Whether the panel shows lyrics. */
    val showsLyrics: Boolean = false,
    val focusedAlbumId: String? = null,
    /** Whether the panel shows the options. */
    val showsOptions: Boolean = false,
    /** Whether the panel shows the history. */
    val showsHistory: Boolean = false,
    val openToken: Long = 0,
    /** Whether the panel shows artist images. */
    val showsArtistImages: Boolean = false,
)
