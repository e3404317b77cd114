/*
 * Holds a suspend search callback, null until set, and a query handler.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.WorkRecording

internal class SearchHandlers {
    var searchFunction: (suspend (query: String) -> List<WorkRecording>)? = null
    // No-op by default.
    var queryHandler: (String) -> Unit = {}
}
