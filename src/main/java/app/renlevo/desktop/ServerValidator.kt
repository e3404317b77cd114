/*
 * Checks whether an entered server URL is reachable and stores the answer in the pairing form's
 * serverAdvertisesApiKeys flag. The answer is discarded if the form's URL has changed in the
 * meantime.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ServerValidator(
    private val text: String,
    private val state: AppController,
    private val pairingState: MutableState<PairingFormState>,
) {
    suspend fun validateAndUpdate(scope: CoroutineScope) {
        // Empty text skips the network check and counts as unreachable.
        val reachable = if (text.isNotEmpty()) {
            state.checkServerReachable(text)
        } else {
            false
        }
        // Only apply the result if the entered URL hasn't changed meanwhile
        if (pairingState.value.serverUrl.trim() == text) {
            // The form URL is trimmed before comparing, so form " host " matches text "host".
            pairingState.value = pairingState.value.copy(serverAdvertisesApiKeys = reachable)
        }
    }
}
