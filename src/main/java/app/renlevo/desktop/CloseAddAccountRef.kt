/*
 * Wraps AppController.closeAddAccount as a no-argument function value, and invoking it just
 * forwards the call.
 */
package app.renlevo.desktop

internal class CloseAddAccountRef(private val controller: AppController) : () -> Unit {
    private fun closeAddAccount() {
        controller.closeAddAccount()
    }
    override fun invoke() {
        closeAddAccount()
    }
}
