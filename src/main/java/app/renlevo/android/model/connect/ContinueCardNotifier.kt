/*
 * Turns visibility, local playback and a session timestamp string into one status line and passes
 * it to onChange only when it differs from the last line emitted.
 */
package app.renlevo.android.model.connect

/** Emits the continue-card status line; an unchanged line is not emitted again. */
class ContinueCardNotifier(private val onChange: (String) -> Unit) {
    /**
     * Null until the first update, so the first call always emits.
     */
    private var lastText: String? = null

    fun update(visibility: PeerResolver.Visibility, localPlayback: Boolean, sessionISO: String) {
        val text = format(visibility, localPlayback, sessionISO)
        if (text == lastText) return
        lastText = text
        onChange(text)
    }

    companion object {
        fun format(visibility: PeerResolver.Visibility, localPlayback: Boolean, sessionISO: String): String {
            val card = if (visibility.showCard) "shown" else "hidden"
            val control = if (visibility.showControl) "shown" else "hidden"
            return "Continue card: card $card, Control $control; " +
                "playing here $localPlayback; " + sessionISO
        }
    }
}
