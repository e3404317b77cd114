package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.api.enrich.ArtistEnrichment
import app.renlevo.android.model.EnrichmentService

internal suspend fun loadArtistAbout(
    model: DesktopViewModel,
    item: LibraryRoute,
    api: SubsonicApi,
    artistState: MutableState<EnrichmentService?>,
    enrichmentState: MutableState<ArtistEnrichment?>,
) {
    // Run enrichment first to obtain the similar artist names list.
    // Returns null when the request fails.
    val enrichment: ArtistEnrichment? = runCatching {
        model.fetchEnrichment((item as LibraryRoute.ArtistD).artist.name)
    }.getOrNull()
    // The artist details are only requested when similar artists are enabled
    // in the settings; a failed request yields an empty result.
    val (extracted, details: EnrichmentService?) = run {
        val s = model.settingsState()
        val useAux = s.state.value.showSimilarArtists
        if (useAux) {
            runCatching {
                val artist = (item as LibraryRoute.ArtistD).artist
                // Without enrichment the details are still requested, with no similar names.
                val similarNames = (enrichment?.similarArtists ?: emptyList())
                model.fetchArtistDetails(artist.name, artist.id, similarNames)
            }.getOrDefault(Pair(emptyList(), null as EnrichmentService?))
        } else {
            Pair(emptyList(), null as EnrichmentService?)
        }
    }
    // Details are set before the server info request, so they do not wait on it.
    setSelection(artistState, details)

    // Merge the server's artist biography with the enrichment data,
    // preferring the server's biography when it is not blank.
    var resolvedEnrichment = enrichment
    val artistInfo = runCatching {
        api.getArtistInfo2((item as LibraryRoute.ArtistD).artist.id)
    }.getOrNull()
    val bioFromServer = artistInfo?.biography?.let { stripHtml(it) }?.takeIf { it.isNotBlank() }
    if (resolvedEnrichment != null) {
        val bio = bioFromServer
            ?: resolvedEnrichment.biography?.let { stripHtml(it) }?.takeIf { it.isNotBlank() }
        // The enrichment's own similar artists are replaced by extracted, so they become empty
        // when the setting is off or the details request failed.
        resolvedEnrichment = resolvedEnrichment.copy(biography = bio, similarArtists = extracted)
    } else if (extracted.isNotEmpty() || bioFromServer != null) {
        // Built only when there is a server biography or extracted names; otherwise null is set.
        resolvedEnrichment = ArtistEnrichment(
            biography = bioFromServer,
            similarArtists = extracted,
        )
    }
    setEnrichment(enrichmentState, resolvedEnrichment)
}
