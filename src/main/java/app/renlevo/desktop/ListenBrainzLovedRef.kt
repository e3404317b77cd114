/*
 * Delegates each call straight to the view model for ListenBrainz loved items used in catch-up.
 */
package app.renlevo.desktop

import app.renlevo.android.api.enrich.EnrichedItem

internal class ListenBrainzLovedRef(
    private val viewModel: DesktopViewModel,
) {
    suspend fun listenBrainzLoved(): List<EnrichedItem> = viewModel.listenBrainzLovedForCatchUp()
}
