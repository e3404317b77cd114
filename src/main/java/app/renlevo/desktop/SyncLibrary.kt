/*
 * Suspending wrapper that hands a library sync to the app controller.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.runOn(appController: AppController) {
    appController.syncLibrary()
}
