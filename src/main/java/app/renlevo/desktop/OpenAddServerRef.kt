/*
 * Wraps AppController.openAddServer as a no-argument callback; each invoke forwards once.
 */
package app.renlevo.desktop

private class OpenAddServerRef(private val receiver: AppController) : () -> Unit {
    fun openAddServer2() {
        receiver.openAddServer()
    }

    override fun invoke() {
        openAddServer2()
    }

}
