package app.renlevo.android.model.librarydoctor

/**
 * Outcome of [FileChecker.checkFileName]: what placing a `.lrc` beside a song would do.
 */
sealed class FileCheck {

    /** No `.lrc` exists yet; a new one can be created. */
    data object Create : FileCheck()

    /**
     * Another lyrics file with the same stem (compared case-insensitively)
     * blocks the new `.lrc`.
     */
    data class BlockedBy(val fileName: String) : FileCheck()

    /**
     * A `.lrc` exists, but with a different letter case than the new one.
     */
    data class DifferentCase(val existingFileName: String) : FileCheck()

    /**
     * A `.lrc` exists under exactly this name and would be replaced.
     */
    data class Replace(private val existingFileName: String) : FileCheck()
}
