/*
 * Sets the pingCount setting to the given count, copying all other settings fields unchanged.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

class SetCountJob(private val appController: app.renlevo.desktop.AppController, private val count: Int) {
	suspend fun runInScope(scope: CoroutineScope) { appController.settingsStore.update { s -> s.copy(pingCount = count) }
	}
}
