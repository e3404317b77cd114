/*
 * Wraps the view model's offersSongPathToHere check as a String predicate, passing the key
 * unchanged.
 */
package app.renlevo.desktop

internal class OffersSongPathToHerePredicate(
    private val viewModel: DesktopViewModel,
) : (String) -> Boolean {
    override fun invoke(key: String): Boolean = viewModel.offersSongPathToHere(key)

}
