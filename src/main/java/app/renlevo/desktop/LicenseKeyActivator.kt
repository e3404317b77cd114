/*
 * Passes license key input, as typed, to the controller's activation.
 */
package app.renlevo.desktop

internal class LicenseKeyActivator(
    private val state: AppController,
) {
    fun onActivateLicenseInput(rawKey: String) {
        state.activateLicense(rawKey)
    }
}
