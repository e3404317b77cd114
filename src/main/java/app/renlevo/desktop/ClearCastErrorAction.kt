/*
 * Wraps AppController.clearCastError as a no-argument function value that callers can hold and
 * invoke.
 */
package app.renlevo.desktop

internal class ClearCastErrorAction(private val controller: AppController) : () -> Unit {
    private fun clearCastError() {
        controller.clearCastError()
    }
    override fun invoke() {
        clearCastError()
    }
}
