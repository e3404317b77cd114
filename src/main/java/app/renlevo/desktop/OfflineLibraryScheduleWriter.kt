/*
 * Sets the offlineLibraryFrequency setting to the given mirror schedule when run, copying all
 * other settings fields unchanged.
 */
package app.renlevo.desktop

import app.renlevo.android.model.MirrorSchedule
import kotlinx.coroutines.CoroutineScope

class OfflineLibraryScheduleWriter(private val appController: app.renlevo.desktop.AppController, private val schedule: MirrorSchedule) {
	suspend fun runInScope(scope: CoroutineScope) { appController.settingsStore.update { s -> s.copy(offlineLibraryFrequency = schedule) }
	}
}
