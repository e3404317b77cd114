/*
 * Exposes AppController.unpinFromHome as a function value of a pin kind and an id.
 */
package app.renlevo.desktop

import app.renlevo.android.model.HomePin

private class UnpinFromHomeReference(private val receiver: AppController) :
    (HomePin.Kind, String) -> Unit {
    override operator fun invoke(kind: HomePin.Kind, id: String) =
        receiver.unpinFromHome(kind, id)
}
