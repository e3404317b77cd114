/*
 * Exposes the controller's castTo as a callback that takes a CastDevice.
 */
package app.renlevo.desktop

import app.renlevo.android.api.cast.CastDevice

private fun AppController.castToReference(): (CastDevice) -> Unit = this::castTo
