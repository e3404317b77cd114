/*
 * Removes the given exclusion rule from the controller's exclusion store when run.
 */
package app.renlevo.desktop

import app.renlevo.android.model.ExclusionRule

private class SaveItemJob(
    private val controller: AppController,
    private val rule: ExclusionRule,
) {
    suspend fun run() { controller.exclusionStore.removeExclusion(rule) }
}
