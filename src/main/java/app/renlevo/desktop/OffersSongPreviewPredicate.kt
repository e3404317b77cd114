/*
 * Adapts the view model's offersSongPreview check into a Track predicate that can be passed as a
 * plain function value.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track

internal class OffersSongPreviewPredicate(
    private val viewModel: DesktopViewModel,
) : (Track) -> Boolean {
    override fun invoke(track: Track): Boolean = viewModel.offersSongPreview(track)

}
