/*
 * Adapts AppController.switchToSavedServer into a (SavedServer) -> Unit callback.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.SavedServer

private class SavedServerSwitchRef(private val receiver: AppController) :
    (SavedServer) -> Unit {
    fun onSavedServerSelected(server: SavedServer) {
        receiver.switchToSavedServer(server)
    }

    /**
     * The chosen server is passed straight through to the controller, unchanged.
     */
    override fun invoke(p1: SavedServer) {
        onSavedServerSelected(p1)
    }
}
