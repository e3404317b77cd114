/*
 * Exposes AppController.saveToLibrary as a function value of an id and a SaveToLibraryKind,
 * passing both through unchanged.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SaveToLibraryKind

internal class SaveToLibraryReference(private val receiver: AppController) :
    (String, SaveToLibraryKind) -> Unit {
    override operator fun invoke(id: String, kind: SaveToLibraryKind) =
        receiver.saveToLibrary(id, kind)
}
