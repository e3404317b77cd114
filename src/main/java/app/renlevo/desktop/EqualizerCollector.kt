/*
 * Applies each emitted pair of equalizer settings JSON and visualizer mode to the equalizer
 * controller on the IO dispatcher.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.EqualizerController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

class EqualizerCollector(private val scope: CoroutineScope, private val controller: EqualizerController) : FlowCollector<Pair<String, String>> {
    override suspend fun emit(p: Pair<String, String>) {
        val (settingsJson, visualizerMode) = p
        // runCatching discards any exception from applying, so a failure does not end collection;
        // withContext suspends until the apply finishes.
        scope.runCatching { withContext(Dispatchers.IO) { controller.applyEqualizer(settingsJson, visualizerMode) } }
    }
}
