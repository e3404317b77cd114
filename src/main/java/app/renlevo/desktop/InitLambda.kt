package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

class InitLambda(private val controller: AppController) {
    /**
     * Delegates to the controller's resumeSession and suspends until it returns.
     */
    suspend fun launch(scope: CoroutineScope) {
        controller.resumeSession()
    }
}
