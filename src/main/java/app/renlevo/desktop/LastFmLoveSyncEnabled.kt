/*
 * Suspend predicate that reads the current Last.fm favorites-sync setting from the controller's
 * settings state.
 */
package app.renlevo.desktop

internal class LastFmLoveSyncEnabled(private val controller: AppController) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean =
        controller.settingsState().state.value.syncFavoritesWithLastFm
}
