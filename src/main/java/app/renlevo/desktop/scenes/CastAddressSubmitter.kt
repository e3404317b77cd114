/*
 * Submits a typed address through a suspend callback, then updates three shared Compose states
 * from the result.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CastAddressSubmitter(
    private val onSubmit: suspend (String) -> Boolean,
    private val queryState: MutableState<String>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<Boolean>
) {
    suspend fun execute(coroutineScope: CoroutineScope) {
        val address = CastPicker.getAddress(queryState)
        val success = onSubmit(address)
        // Loading is cleared whatever the outcome. Success then empties the query, and failure
        // raises the not-found flag instead.
        CastPicker.setAdding(loadingState, false)
        if (success) {
            CastPicker.setAddress(queryState, "")
        } else {
            CastPicker.setNotFound(errorState, true)
        }
    }
}
