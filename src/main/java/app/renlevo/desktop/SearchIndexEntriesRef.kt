/*
 * Wraps AppController.searchIndexEntries as a no-argument function, and each invocation calls it
 * again with nothing cached here.
 */
package app.renlevo.desktop

import app.renlevo.android.model.SearchIndexBuilder

class SearchIndexEntriesRef(private val receiver: AppController) : () -> List<SearchIndexBuilder.SearchEntry> {
    override operator fun invoke(): List<SearchIndexBuilder.SearchEntry> = receiver.searchIndexEntries()
}
