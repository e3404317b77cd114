/*
 * Suspending function value that saves the MetadataCorrection captured at construction to the
 * controller's metadata correction store when it runs.
 */
package app.renlevo.desktop

import app.renlevo.android.model.MetadataCorrection
import kotlinx.coroutines.CoroutineScope

internal class MetadataCorrectionSave(
    private val controller: AppController,
    private val correction: MetadataCorrection,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        controller.metadataCorrectionStore.save(correction)
    }
}
