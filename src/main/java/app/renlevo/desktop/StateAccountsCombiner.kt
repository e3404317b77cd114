/*
 * Pairs settings with enrichment accounts, settings first, which is the shape EnrichmentCollector
 * unpacks.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.data.EnrichmentAccounts

internal class StateAccountsCombiner {
    suspend fun createPair(s: DesktopSettings, accounts: EnrichmentAccounts): Pair<DesktopSettings, EnrichmentAccounts> = s to accounts
}
