package app.renlevo.desktop.scenes

import app.renlevo.android.model.EnrichmentService

/**
 * Parameters of the album's "Similar artists" shelf: the artist names, their source and the
 * callbacks used to render and open them.
 */
data class AlbumSimilarArtistsShelf(
    val names: List<String> = emptyList(),
    val source: EnrichmentService? = null,
    val onOpen: ((String) -> Unit)? = null,
    val coverFor: (String) -> String? = { null },
    val inLibrary: (String) -> Boolean = { false },
    val onOpenLastFm: (() -> Unit)? = null,
    val onOpenListenBrainz: (() -> Unit)? = null,
    val onFind: ((String) -> Unit)? = null,
    val onOpenUrl: ((String) -> Unit)? = null,
    val shown: Boolean = true,
    val hideNotInLibrary: Boolean = false,
)
