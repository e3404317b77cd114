/*
 * Wraps AppController.clearSwitchError as a no-argument callback; each invoke forwards once.
 */
package app.renlevo.desktop

private class ClearSwitchErrorRef(private val receiver: AppController) : () -> Unit {
    fun clearSwitchError2() {
        receiver.clearSwitchError()
    }

    override fun invoke() {
        clearSwitchError2()
    }

}
