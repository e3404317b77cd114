/*
 * Startup step that restores the controller to a destination, using the library-aware restore when
 * a repository was supplied.
 */
package app.renlevo.desktop

import app.renlevo.android.api.sync.LibraryRepository
import kotlinx.coroutines.CoroutineScope

private class StartupLambda(
    private val library: LibraryRepository?,
    private val controller: AppController,
    private val destination: NavDestination
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null library selects restoreWithoutLibrary; otherwise the repository is passed to
        // restoreWithLibrary.
        if (library != null) AppController.restoreWithLibrary(controller, destination, library) else AppController.restoreWithoutLibrary(controller, destination)
    }
}
