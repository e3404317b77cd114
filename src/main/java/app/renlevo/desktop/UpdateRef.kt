/*
 * Adapts the search model's search into a function value that takes the query string.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.SearchViewModel

private class UpdateRef(private val receiver: SearchViewModel) : (String) -> Unit {
    fun update(s: String) {
            receiver.search(s)
        }
    override fun invoke(p1: String) { update(p1) }
}
