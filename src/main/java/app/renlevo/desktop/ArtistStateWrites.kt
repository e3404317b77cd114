package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import app.renlevo.android.api.enrich.ArtistEnrichment
import app.renlevo.android.model.EnrichmentService
import app.renlevo.android.model.Track

/** The artist page glue's writes of the window's states. */
fun setSelection(state: MutableState<EnrichmentService?>, details: EnrichmentService?) { state.value = details }
fun setEnrichment(state: MutableState<ArtistEnrichment?>, enrichment: ArtistEnrichment?) { state.value = enrichment }
fun setErrorMessage(state: MutableState<String?>, message: String?) { state.value = message }

/** [html] as plain text: tags dropped, the common entities read, runs of blanks made one space. */
fun stripHtml(html: String): String = html.replace(Regex("<[^>]*>"), "")
    .replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ").replace("&amp;", "&")
    .replace(Regex("\\s+"), " ").trim()
fun setContributedSongs(state: MutableState<List<Track>>, songs: List<Track>) { state.value = songs }
fun setTrackList(state: MutableState<List<Track>>, tracks: List<Track>) { state.value = tracks }
fun setTrackListRanked(state: MutableState<List<Track>>, tracks: List<Track>) { state.value = tracks }
/** The songs the state holds now (AlbumTracksLambda reads them when it runs). */
fun MutableState<List<Track>>.readAlbumTracks(): List<Track> = value
