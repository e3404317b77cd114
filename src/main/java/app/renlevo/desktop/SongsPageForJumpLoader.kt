/*
 * Wraps the view model's jump page load as a suspending function that returns its Boolean result.
 */
package app.renlevo.desktop

internal class SongsPageForJumpLoader(
    private val viewModel: DesktopViewModel,
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = viewModel.loadSongsPageForJump()

}
