package app.renlevo.desktop

import app.renlevo.android.model.Track
import kotlinx.coroutines.flow.FlowCollector

private class TrackChangeCollector(private val appController: AppController) : FlowCollector<Track?> {
    /**
     * Null values are forwarded unchanged to refreshTrack.
     */
    override suspend fun emit(value: Track?) = appController.refreshTrack(value)
}
