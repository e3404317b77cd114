/*
 * Reports whether MPRIS is connected, or unavailable with a reason and optional cause.
 */
package app.renlevo.desktop.system

sealed interface MprisStatus {
    data object Connected : MprisStatus

    data class Unavailable(
        val reason: String,
        val cause: Throwable? = null,
    ) : MprisStatus
}
