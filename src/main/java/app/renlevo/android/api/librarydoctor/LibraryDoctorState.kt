package app.renlevo.android.api.librarydoctor

import app.renlevo.android.model.librarydoctor.LibraryDoctorReport

/**
 * What the Library Doctor screen shows of one account's library: the last report, whether a check
 * runs and how far it got, and the last check's error. [scopeKey] names the account.
 */
data class LibraryDoctorState(
    val scopeKey: String? = null,
    val report: LibraryDoctorReport? = null,
    val isChecking: Boolean = false,
    val progress: LibraryDoctorScanProgress? = null,
    val lastError: String? = null,
    /** The ids of the findings a card's Skip left out, until Undo Skip. */
    val skipped: Set<String> = emptySet(),
)
