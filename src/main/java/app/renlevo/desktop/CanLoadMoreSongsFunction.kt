/*
 * Exposes the view model's canLoadMoreSongs check as a no-argument Boolean function.
 */
package app.renlevo.desktop

internal class CanLoadMoreSongsFunction(
    private val viewModel: DesktopViewModel,
) : () -> Boolean {
    override fun invoke(): Boolean = viewModel.canLoadMoreSongs()

}
