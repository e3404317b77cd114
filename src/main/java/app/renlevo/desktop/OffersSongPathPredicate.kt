/*
 * Wraps the view model's offersSongPath check as a String predicate, passing the key unchanged.
 */
package app.renlevo.desktop

internal class OffersSongPathPredicate(
    private val viewModel: DesktopViewModel,
) : (String) -> Boolean {
    override fun invoke(key: String): Boolean = viewModel.offersSongPath(key)

}
