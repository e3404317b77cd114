/*
 * Sets the pingExcluded setting to the given flag, copying all other settings fields unchanged.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

class ToggleThirdFlagJob(private val appController: app.renlevo.desktop.AppController, private val flag: Boolean) {
	suspend fun runInScope(scope: CoroutineScope) { appController.settingsStore.update { s -> s.copy(pingExcluded = flag) }
	}
}
