/*
 * Switches the view model's flag on by passing true to its setter.
 */
package app.renlevo.desktop

suspend fun enableFlag(viewModel: DesktopViewModel) {
    viewModel.setFlagEnabled(true)
}
