/*
 * Saves a new home tile density into the stored settings from a coroutine, without waiting for the
 * write.
 */
package app.renlevo.desktop

import app.renlevo.android.model.CardDensity
import kotlinx.coroutines.launch

fun AppController.applyHomeTileDensity(model: CardDensity) {
    scope.launch {
        settingsStore.update { it.copy(homeTileDensity = model) }
    }
}
