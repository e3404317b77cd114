/*
 * Stores the constructor's value as bpmBandCentre through a settings copy that keeps every other
 * field unchanged.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

class UpdateIntFieldLambda(private val controller: AppController, private val value: Int) {
    suspend fun launch(scope: CoroutineScope) {
        controller.settingsStore().update { s -> s.copy(
            bpmBandCentre = value,
        ) }
    }
}
