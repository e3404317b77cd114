/*
 * Adapts AppController.addNewServer into a function value that UI code can hold and call.
 */
package app.renlevo.desktop

internal class AddNewServerRef(private val controller: AppController) : (PairingFormState, (ReportLabel) -> Unit) -> Unit {
    private fun addNewServer(pairing: PairingFormState, callback: (ReportLabel) -> Unit) {
        controller.addNewServer(pairing, callback)
    }
    /**
     * Both arguments pass through unchanged, and the callback is handed to the controller rather
     * than invoked here.
     */
    override operator fun invoke(p1: PairingFormState, p2: (ReportLabel) -> Unit) {
        addNewServer(p1, p2)
    }
}
