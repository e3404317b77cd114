/*
 * Wraps AppController.closeAddServer as a no-argument function value that forwards each
 * invocation.
 */
package app.renlevo.desktop

internal class CloseAddServerRef(private val controller: AppController) : () -> Unit {
    private fun closeAddServer() {
        controller.closeAddServer()
    }
    override fun invoke() {
        closeAddServer()
    }
}
