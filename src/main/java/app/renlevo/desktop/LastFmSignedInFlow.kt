/*
 * Maps each accounts update to a Boolean that is true when a Last.fm session key is present.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.EnrichmentAccounts
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class LastFmSignedInFlow(
    private val flow: Flow<EnrichmentAccounts>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect { accounts ->
            collector.emit(!accounts.lastFmSessionKey.isNullOrBlank())
        }
    }
}
