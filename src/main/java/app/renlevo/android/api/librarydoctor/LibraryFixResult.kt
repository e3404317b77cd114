/*
 * Outcomes of resolving a lyrics fix for one file: either a ready match, or the reason no fix is
 * offered.
 */
package app.renlevo.android.api.librarydoctor

import app.renlevo.android.model.librarydoctor.LyricsLookupOutcome

sealed class LibraryFixResult {
    data class Ready(val fix: LyricsMatch) : LibraryFixResult()
    data class DifferentCase(val fileName: String) : LibraryFixResult()
    data object FileNotFound : LibraryFixResult()
    data class BlockedBy(val fileName: String) : LibraryFixResult()
    data object FileUnreadable : LibraryFixResult()
    /**
     * The outcome says why nothing was offered, such as no server answer, a file-name mismatch,
     * missing song details or a rejected lookup.
     */
    data class NotFound(val reason: LyricsLookupOutcome) : LibraryFixResult()
    data object SameAsNow : LibraryFixResult()
}
