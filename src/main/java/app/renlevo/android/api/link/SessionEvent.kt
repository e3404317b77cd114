/*
 * Names each session event as a plain constant carrying no data.
 */
package app.renlevo.android.api.link

enum class SessionEvent {
    GUEST_JOINED,
    GUEST_LEFT,
    REMOVED_YOU,
    ENDED,
    LOST,
    LEFT,
    ONLY_HOST_CONTROLS,
    ADDED,
    ADD_RADIO,
    ADD_FAILED,
    SIGN_IN_FIRST,
    STOP_OTHER_FIRST
}
