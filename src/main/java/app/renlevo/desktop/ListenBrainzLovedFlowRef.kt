/*
 * Exposes the controller's ListenBrainz loved catch-up items as a suspending function value, the
 * same as ListenBrainzLovedCatchUpRef.
 */
package app.renlevo.desktop

import app.renlevo.android.api.enrich.EnrichedItem

/** Suspending reference to the host's listenBrainzLovedForCatchUp. */
internal class ListenBrainzLovedFlowRef(
    private val receiver: AppController,
) : suspend () -> List<EnrichedItem> {
    /**
     * The call is delegated every time, so results follow the controller's current state.
     */
    override suspend fun invoke(): List<EnrichedItem> = receiver.listenBrainzLovedForCatchUp()
}
