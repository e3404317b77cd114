/*
 * Callable wrapper that forwards a shuffle-mix kind to the view-model.
 */
package app.renlevo.desktop

/**
 * Reference to [DesktopViewModel.playShuffleMixChoice].
 */
class PlayShuffleMixReference(private val viewModel: DesktopViewModel) {
    operator fun invoke(kind: Int) = viewModel.playShuffleMixChoice(kind)
}
