/*
 * Exposes AppController.pinToHome as a function value of a pin and a navKey string.
 */
package app.renlevo.desktop

import app.renlevo.android.model.HomePin

private class PinToHomeReference(private val receiver: AppController) :
    (HomePin, String) -> Unit {
    override operator fun invoke(pin: HomePin, navKey: String) =
        receiver.pinToHome(pin, navKey)
}
