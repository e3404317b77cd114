package app.renlevo.desktop.scenes

import app.renlevo.android.model.Album2

internal class SearchHandlers {
    /**
     * Null until assigned, so callers must null-check before running the search.
     */
    var searchFunction: (suspend (query: String) -> List<Album2>)? = null
    // No-op by default.
    var queryHandler: (String) -> Unit = {}
}
