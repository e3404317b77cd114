/*
 * Forwards a raw license key, unchanged, to the controller for activation.
 */
package app.renlevo.desktop

internal class LicenseActivator(
    private val state: AppController,
) {
    fun onActivateLicense(rawKey: String) {
        state.activateLicense(rawKey)
    }
}
