/*
 * Wraps AppController.openAddAccount as a no-argument callback; each invoke forwards once.
 */
package app.renlevo.desktop

private class OpenAddAccountRef(private val receiver: AppController) : () -> Unit {
    fun openAddAccount2() {
        receiver.openAddAccount()
    }

    override fun invoke() {
        openAddAccount2()
    }

}
