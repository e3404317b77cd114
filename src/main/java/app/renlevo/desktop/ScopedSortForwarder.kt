/*
 * Exposes the controller's scoped album sort setter as a plain callback.
 */
package app.renlevo.desktop

import app.renlevo.android.model.ScopedAlbumSort

internal fun forwardSort(appController: AppController): (ScopedAlbumSort) -> Unit = appController::setScopedAlbumSort
