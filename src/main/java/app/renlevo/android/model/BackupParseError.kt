/*
 * Sealed exceptions for a rejected backup: not a backup, or a newer format version.
 */
package app.renlevo.android.model

sealed class BackupParseError : Exception() {
    data object NotABackup : BackupParseError()
    data class NewerVersion(val version: Int) : BackupParseError()
}
