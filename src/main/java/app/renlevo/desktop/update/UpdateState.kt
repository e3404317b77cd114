package app.renlevo.desktop.update

/** The states the updater can be in. */
sealed interface UpdateState {
    data object Idle : UpdateState

    data object Checking : UpdateState

    data object UpToDate : UpdateState

    /** A newer release exists. */
    data class Available(val manifest: UpdateManifest) : UpdateState

    /**
     * Every state after Available keeps the manifest, so its size and hash stay at hand.
     */
    data class Downloading(val manifest: UpdateManifest, val progress: Float) : UpdateState

    /** The downloaded installer failed its integrity check. */
    data class NotVerified(val manifest: UpdateManifest) : UpdateState

    data class Installing(val manifest: UpdateManifest) : UpdateState

    /**
     * No manifest here, since a failed check produced none.
     */
    data object CheckFailed : UpdateState

    data class DownloadFailed(val manifest: UpdateManifest) : UpdateState
}
