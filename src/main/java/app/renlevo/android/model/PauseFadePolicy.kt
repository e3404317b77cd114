package app.renlevo.android.model

/** Eligibility: whether a fade in/out should run given the fade settings and the current flags. */
object PauseFadePolicy {
    /**
     * Fade-in and fade-out share the same three conditions; any one failing means no fade.
     */
    fun canFadeIn(settings: PauseFadeSettings, playbackWanted: Boolean, isSuppressed: Boolean): Boolean =
        settings.isEnabled &&
            playbackWanted &&
            !isSuppressed

    fun canFadeOut(settings: PauseFadeSettings, playbackWanted: Boolean, isSuppressed: Boolean): Boolean =
        settings.isEnabled &&
            playbackWanted &&
            !isSuppressed
}
