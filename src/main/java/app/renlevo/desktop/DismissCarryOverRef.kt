/*
 * Lets callers hand the view model's carry-over dismissal around as a plain no-argument callback.
 */
package app.renlevo.desktop

class DismissCarryOverRef(private val viewModel: DesktopViewModel) : () -> Unit { // Bound reference to DesktopViewModel.dismissCarryOver.
  override fun invoke() = viewModel.dismissCarryOver()
}
