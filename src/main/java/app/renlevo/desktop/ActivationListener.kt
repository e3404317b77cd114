package app.renlevo.desktop

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

class ActivationListener(
    private val viewModel: AppState,
) : WindowAdapter() {
    /**
     * AWT reports a null oppositeWindow when focus comes from another application or from no
     * window.
     */
    override fun windowActivated(event: WindowEvent) {
        // Only reacts when focus does not come from another window of this application.
        if (event.oppositeWindow == null) viewModel.onExternalActivation()
    }
}
