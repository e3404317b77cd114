/*
 * Lets callers pass the view model's select-all-libraries action as a callback.
 */
package app.renlevo.desktop

class SelectAllLibrariesRef(private val viewModel: DesktopViewModel) : () -> Unit { // Bound reference to DesktopViewModel.selectAllLibraries.
  override fun invoke() = viewModel.selectAllLibraries()
}
