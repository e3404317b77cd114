/*
 * Adapts the search model's refresh into a no-argument function value.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.SearchViewModel

private class RetryRef(private val receiver: SearchViewModel) : () -> Unit {
    fun retry() {
            receiver.refresh()
        }
    override fun invoke() { retry() }
}
