package app.renlevo.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.data.EnrichmentAccounts

/** The gate under the name its collector (`EnrichmentCollector`) gives it. */
typealias EnrichmentSync = ScrobbleGate

/**
 * Process-wide gate the player reads to decide whether Last.fm scrobbles and
 * ListenBrainz listens fire at all.
 *
 * Each provider is gated by its own toggle and its own stored username, so
 * one service's toggle or credentials never suppress the other. Both flags
 * are snapshot state and are re-derived by [updateFromAccounts].
 */
object ScrobbleGate {
    /** The one gate, as the album page's shelves read it (`AlbumSimilarShelves.kt`). */
    val instance: ScrobbleGate get() = this

    /** True when Last.fm scrobbles should fire. */
    var lastFmEnabled by mutableStateOf(true)
        /**
         * Starts true, so both providers fire until the first update. Only this object can write
         * it, through setEnabledFlags or updateFromAccounts.
         */
        private set

    /** True when ListenBrainz listens should fire. */
    var listenBrainzEnabled by mutableStateOf(true)
        private set

    /**
     * Combinator for a single provider gate: a provider fires only when both
     * its toggle is on and its linked username is present.
     *
     * @param providerEnabled this provider's scrobbling toggle.
     * @param providerUsernamePresent whether that provider's linked username
     *   is non-null.
     * @return true when that provider's scrobbles should fire.
     */
    fun bothEnabled(providerEnabled: Boolean, providerUsernamePresent: Boolean): Boolean =
        providerEnabled && providerUsernamePresent

    /** Apply the two per-provider gates, each derived by [bothEnabled] from
     *  the settings toggle and the [EnrichmentAccounts] username. */
    fun updateFromAccounts(settings: DesktopSettings, accounts: EnrichmentAccounts) {
        // Each flag reads only its own toggle and username. With the Last.fm toggle on but no
        // Last.fm username, lastFm becomes false while listenBrainz is unaffected.
        setEnabledFlags(
            lastFm = bothEnabled(
                settings.showOnLastFmMenu, accounts.lastFmUsername != null,
            ),
            listenBrainz = bothEnabled(
                settings.showOnListenBrainzMenu, accounts.listenBrainzUsername != null,
            ),
        )
    }

    /** The settings and accounts as `EnrichmentCollector` hands them: [updateFromAccounts]. */
    fun applyEnrichment(settings: DesktopSettings, accounts: EnrichmentAccounts) = updateFromAccounts(settings, accounts)

    /** Write the two per-provider flags directly. */
    internal fun setEnabledFlags(lastFm: Boolean, listenBrainz: Boolean) {
        lastFmEnabled = lastFm
        listenBrainzEnabled = listenBrainz
    }

    /**
     * [lastFmOrNull] / [listenBrainzOrNull] return the given provider
     * credential when that provider is gated on, else null.
     */
    fun lastFmOrNull(username: String?): String? =
        if (lastFmEnabled) username else null

    /**
     * Returns null whenever the ListenBrainz gate is off, even for a non-null username. A null
     * username yields null either way.
     */
    fun listenBrainzOrNull(username: String?): String? =
        if (listenBrainzEnabled) username else null

}
