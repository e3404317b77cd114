/*
 * Passes its shelf list to the controller's saved-shelf loading and returns the resulting
 * OfflineSavedShelves.
 */
package app.renlevo.desktop.scenes

import app.renlevo.desktop.AppController
import kotlinx.coroutines.CoroutineScope

class SavedShelvesLoader(private val controller: AppController, private val shelves: List<OfflineHomeGroup>) {
  suspend fun runSuspend(scope: CoroutineScope): OfflineSavedShelves = controller.loadSavedShelves(shelves)
}
