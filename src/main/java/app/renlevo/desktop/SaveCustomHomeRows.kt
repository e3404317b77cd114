/*
 * Passes the custom home rows to saveHomeRows inside a coroutine, without waiting for the save.
 */
package app.renlevo.desktop

import app.renlevo.android.model.CustomHomeRow
import kotlinx.coroutines.launch

fun AppController.saveCustomHomeRows(rows: List<CustomHomeRow>) {
    scope.launch {
        saveHomeRows(rows)
    }
}
