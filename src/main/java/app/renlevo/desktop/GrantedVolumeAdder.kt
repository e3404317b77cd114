/*
 * Suspend action that adds one volume tag to the persisted granted list; the scope argument is
 * ignored.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

internal class GrantedVolumeAdder(
    private val appController: AppController,
    private val tag: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Appending and then calling distinct() keeps each tag only once, so re-adding a known tag
        // leaves the list unchanged.
        appController.settingsStore().update { s ->
            s.copy(rockboxGrantedVolumes = (s.rockboxGrantedVolumes + tag).distinct())
        }
    }
}
