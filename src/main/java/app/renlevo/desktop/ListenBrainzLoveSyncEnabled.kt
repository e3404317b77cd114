/*
 * Suspend predicate that reads the current ListenBrainz favorites-sync setting from the
 * controller's settings state.
 */
package app.renlevo.desktop

internal class ListenBrainzLoveSyncEnabled(private val controller: AppController) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = controller.settingsState().state.value.syncFavoritesWithListenBrainz
}
