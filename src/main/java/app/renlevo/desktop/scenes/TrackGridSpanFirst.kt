/*
 * Turns a span lambda that takes an index and a track into a per-index span function. The lambda
 * is passed the track found at tracks[i].
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import app.renlevo.android.model.Track

internal class TrackGridSpanFirst(
    private val spanOf: (LazyGridItemSpanScope.(Int, Track) -> GridItemSpan),
    private val tracks: List<Track>,
) {
    internal fun span(
        scope: LazyGridItemSpanScope,
        i: Int,
    ): GridItemSpan = spanOf(scope, i, tracks[i])
}
