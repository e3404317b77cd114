/*
 * Suspend action that saves one integer as the minimum rating used by the album filter in
 * persisted settings.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

internal class SetValueAction(
    private val appController: AppController,
    private val value: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        appController.settingsStore().update { it.copy(albumsFilterMinimumRating = value) }
    }
}
