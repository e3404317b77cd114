package app.renlevo.desktop

import app.renlevo.android.model.ServerProfile
import kotlinx.coroutines.CoroutineScope

/**
 * nowTime is derived from the serverType of the same settings value, keeping both fields
 * consistent.
 */
private class ApplyServerKindLambda(private val controller: AppController) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        controller.settingsStore.update {
            // Stores the time display that the current server type maps to.
            it.copy(
                nowTime = ServerProfile.of(it.serverType).timeDisplay().name,
            )
        }
    }

}
