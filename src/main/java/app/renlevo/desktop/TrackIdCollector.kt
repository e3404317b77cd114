/*
 * After a track id change and a 1.5 second wait, reloads output facts into the controller's output
 * state, records the id and logs a file name.
 */
package app.renlevo.desktop

import app.renlevo.android.model.AudioCodec
import app.renlevo.desktop.player.PlaybackStateMapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

class TrackIdCollector(private val lastId: Ref.ObjectRef<String?>, private val app: AppController) {
    suspend operator fun invoke(currentId: String?) {
        // Ids A, A, null, A trigger one reload: null and repeats of the last handled id return
        // early.
        if (currentId == null || currentId == lastId.element) return
        delay(1_500)
        app.outputState.value =
            withContext(Dispatchers.IO) { app.loadOutputFacts() }
        // This is set only after loading, so cancellation during the delay leaves the id to be
        // handled again.
        lastId.element = currentId
        val codec = AudioCodec(app.qualityProfile)
        System.err.println(
            "RenleVo: " + PlaybackStateMapper.buildFileName(codec, app.settingsSink.playbackState.value.currentTrack?.id),
        )
    }
}
