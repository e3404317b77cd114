package app.renlevo.desktop.librarydoctor

import app.renlevo.android.model.librarydoctor.LibraryDoctorCheck

/**
 * The Library Doctor screen's own state: whether a load or check runs and can be paused, which
 * check is open (and for which album id), how the last one ended, the token that each new
 * start advances, whether the workspace (Library Doctor's window), the options page or the write history is open, and
 * whether the lyrics or the artist images pane stands in place of the open check's findings.
 */
data class LibraryDoctorUiState(
    val loading: Boolean = false,
    val checkActive: Boolean = false,
    val paused: Boolean = false,
    val check: LibraryDoctorCheck? = null,
    val checkingId: String? = null,
    val error: Boolean = false,
    val cancelled: Boolean = false,
    val startToken: Long = 0,
    val showsWorkspace: Boolean = false,
    val showsOptions: Boolean = false,
    val showsHistory: Boolean = false,
    val showsLyrics: Boolean = false,
    val showsArtistImages: Boolean = false,
)
