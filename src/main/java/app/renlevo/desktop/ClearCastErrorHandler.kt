/*
 * Exposes AppController.clearCastError as a no-argument function value, and each invocation
 * forwards once to the controller.
 */
package app.renlevo.desktop

internal class ClearCastErrorHandler(private val controller: AppController) : () -> Unit {
    private fun clearCastError() {
        controller.clearCastError()
    }
    override fun invoke() {
        clearCastError()
    }
}
