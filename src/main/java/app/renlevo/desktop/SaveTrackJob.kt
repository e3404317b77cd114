/*
 * Adds the exclusion rule given at construction to the controller's exclusion store when
 * runInScope is awaited.
 */
package app.renlevo.desktop

import app.renlevo.android.model.ExclusionRule
import kotlinx.coroutines.CoroutineScope

class SaveTrackJob(private val appController: app.renlevo.desktop.AppController, private val rule: ExclusionRule) {
	suspend fun runInScope(scope: CoroutineScope) { appController.exclusionStore.addExclusion(rule)
	}
}
