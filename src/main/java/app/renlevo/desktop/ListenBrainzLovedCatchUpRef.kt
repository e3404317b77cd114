/*
 * Wraps one controller so its ListenBrainz loved catch-up items can be passed around as a
 * suspending function.
 */
package app.renlevo.desktop

import app.renlevo.android.api.enrich.EnrichedItem

/** Suspending reference to the host's listenBrainzLovedForCatchUp. */
internal class ListenBrainzLovedCatchUpRef(private val receiver: AppController) :
    suspend () -> List<EnrichedItem> {
    /**
     * Each call asks the controller again, and nothing is cached here.
     */
    override suspend fun invoke(): List<EnrichedItem> = receiver.listenBrainzLovedForCatchUp()
}
