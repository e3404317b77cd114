package app.renlevo.android.model

/** Why crossfade cannot blend into the next track right now. */
enum class PlaybackStopReason {
    RADIO,
    REPEAT_ONE,
    LAST_TRACK,
    MOBILE_DATA,
    ;

    companion object {
        /** Radio (a timed radio recording too) and repeat-one never blend; neither does the last track. */
        fun blockerFor(radio: Boolean, repeatOne: Boolean, hasNext: Boolean, timedRadioRecording: Boolean): PlaybackStopReason? = when {
            radio || timedRadioRecording -> RADIO
            repeatOne -> REPEAT_ONE
            !hasNext -> LAST_TRACK
            else -> null
        }
    }
}
