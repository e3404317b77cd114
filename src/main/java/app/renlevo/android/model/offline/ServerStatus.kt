/*
 * Closed set of statuses; only Progress carries data, its done and total counts.
 */
package app.renlevo.android.model.offline

sealed interface ServerStatus {
    data class Progress(val done: Int, val total: Int) : ServerStatus
    data object ServerStopped : ServerStatus
    data object WaitForWifi : ServerStatus
}
