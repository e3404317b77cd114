/*
 * Exposes the view model's track loading for a query as a suspend function that never returns
 * null.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track

internal class LoadTracksLambda(
    private val viewModel: DesktopViewModel,
) : suspend (String) -> List<Track> {
    override suspend operator fun invoke(query: String): List<Track> =
        viewModel.loadTracksFor(query).orEmpty()
}
