/*
 * Exposes AppController.saveCurrentServer as a () -> Unit callback; each invoke calls
 * saveCurrentServer once.
 */
package app.renlevo.desktop

private class SaveCurrentServerRef(private val receiver: AppController) : () -> Unit {
    fun saveCurrentServer2() {
        receiver.saveCurrentServer()
    }

    override fun invoke() {
        saveCurrentServer2()
    }

}
