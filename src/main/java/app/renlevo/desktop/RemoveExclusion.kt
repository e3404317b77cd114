/*
 * Removes an exclusion rule from the exclusion store inside a coroutine launched on the
 * controller's scope.
 */
package app.renlevo.desktop

import app.renlevo.android.model.ExclusionRule
import kotlinx.coroutines.launch

fun AppController.removeExclusion(rule: ExclusionRule) {
    scope.launch {
        exclusionStore.removeExclusion(rule)
    }
}
