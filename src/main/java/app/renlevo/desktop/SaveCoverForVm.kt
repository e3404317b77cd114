/*
 * Saves cover bytes with saveCoverToTempFile, whose callback argument goes to the view model's
 * openUrl.
 */
package app.renlevo.desktop

import app.renlevo.desktop.scenes.CoverImageExporter

internal fun CoverImageExporter.saveCoverForVm(name: String, bytes: ByteArray, g: DesktopViewModel) = saveCoverToTempFile(name, bytes) { g.openUrl(it) }
