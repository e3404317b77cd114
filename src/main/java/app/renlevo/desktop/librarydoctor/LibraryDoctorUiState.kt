package app.renlevo.desktop.librarydoctor

import app.renlevo.android.model.librarydoctor.LibraryDoctorCheck

/**
 * The Library Doctor screen's own state: whether a load or check runs and can be paused, which
 * check is open (and for which album id), how the last one ended, the token that each new
 * start advances. What the workspace shows is [LibraryDoctorUi].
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
)
