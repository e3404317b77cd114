/*
 * Wraps the view model's splitSongs in an invocable object, returning its split result unchanged.
 */
package app.renlevo.desktop

import app.renlevo.android.model.PlaylistSplitter.SplitResult

class SplitFetchLambdaC(
    private val viewModel: DesktopViewModel
) {
    suspend operator fun invoke(name: String, songs: List<String>): SplitResult {
        return viewModel.splitSongs(name, songs)
    }
}
