/*
 * Sealed three-case status in which only Disable carries data, a list of string ids.
 */
package app.renlevo.android.api.importer

sealed interface ImportStatus {
    data class Disable(val ids: List<String>) : ImportStatus
    data object Missing : ImportStatus
    data object Ready : ImportStatus
}
