/*
 * Maps one boolean setting to a queue-end action, falling back to ORDINARY when the setting is
 * off.
 */
package app.renlevo.android.model

object QueueEndPolicy {
    enum class QueueEndAction {
        RESTART_FROM_TOP,
        PLAY_LAST_TRACK,
        MOVE_ONTO_APPENDED,
        ORDINARY,
    }

    /**
     * Each mapper returns only its own action or ORDINARY.
     */
    fun forRestartFromTop(restartFromTop: Boolean): QueueEndAction =
        if (restartFromTop) QueueEndAction.RESTART_FROM_TOP else QueueEndAction.ORDINARY

    fun forPlayLastTrack(playLastTrack: Boolean): QueueEndAction =
        if (playLastTrack) QueueEndAction.PLAY_LAST_TRACK else QueueEndAction.ORDINARY
}
