package app.renlevo.desktop.rockbox

/** Observable state published upward to the screen. */
sealed interface SyncState {
    /** Nothing happening. */
    object Idle : SyncState

    /** A sync round is in flight. [scopeLabel] names this round's scope. */
    data class Running(val mountPath: String, val deviceName: String, val scopeLabel: String) : SyncState

    /**
     * Ask the user before syncing [device]; [host] names the server.
     */
    data class Ask(val device: RockboxDevice, val host: String) : SyncState

    /** Round finished; carries its report. */
    data class Done(val report: RockboxAutoSyncReport) : SyncState
}
