/*
 * Collects paired settings and enrichment accounts from a flow. It unpacks each pair and passes
 * both halves to EnrichmentSync.applyEnrichment in the order the pairs are emitted.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.data.EnrichmentAccounts

import kotlinx.coroutines.flow.FlowCollector

internal object EnrichmentCollector : FlowCollector<Pair<DesktopSettings, EnrichmentAccounts>> {
    override suspend fun emit(pair: Pair<DesktopSettings, EnrichmentAccounts>) {
        val (s, accounts) = pair
        EnrichmentSync.applyEnrichment(s, accounts)
    }
}
