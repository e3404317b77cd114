package app.renlevo.desktop.ui

import app.renlevo.desktop.scenes.TransitionKind

/** The line under an artwork-animation switch: what the cover does on [kind] with the switch at [enabled]. */
fun artworkAnimationDetail(kind: TransitionKind, enabled: Boolean): String {
    val moment = when (kind) {
        TransitionKind.SWIPE -> "when you swipe to another song"
        TransitionKind.CHANGE -> "when the song changes"
    }
    return if (enabled) "The cover slides to the next one $moment." else "The cover is replaced at once $moment."
}
