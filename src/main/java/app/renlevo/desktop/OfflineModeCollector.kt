/*
 * Collects desktop settings and mirrors their offlineOnly flag into the global Blocking switch.
 */
package app.renlevo.desktop

internal class OfflineModeCollector(private val appController: AppController) :
    kotlinx.coroutines.flow.FlowCollector<app.renlevo.desktop.data.DesktopSettings> {
    override suspend fun emit(value: app.renlevo.desktop.data.DesktopSettings) {
        val wanted = value.offlineOnly
        // Returns early when the flag already matches, so repeated emissions of the same setting
        // trigger no reloads.
        if (app.renlevo.android.api.Blocking.isBlocked == wanted) return
        app.renlevo.android.api.Blocking.isBlocked = wanted
        // Leaving offline mode reloads everything from the server.
        if (!wanted) appController.reloadLibrary()
        // Each step below runs only when offline mode has just been turned off.
        if (!wanted) appController.refreshAlbums()
        if (!wanted) appController.refreshArtists()
        if (!wanted) appController.refreshPlaybackState()
        if (!wanted) app.renlevo.android.api.LyricFlagSync.launchSync()
    }
}
