/*
 * Supplies a produce-state block that loads the waveform for the current track. The block takes
 * its input from the given track, the playback state and the view model. It first shows nothing,
 * then looks up the track's local file. It reads or fills the on-disk waveform cache, and the
 * cache hands the file path to the extractor.
 */
package app.renlevo.desktop

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import app.renlevo.android.model.Track
import app.renlevo.desktop.data.AppDirectories
import app.renlevo.desktop.player.DesktopPlaybackState
import app.renlevo.desktop.player.WaveformExtractor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class WaveformProducer(
    private val track: Track?,
    private val playbackState: State<DesktopPlaybackState>,
    private val viewModel: DesktopViewModel
) {
    // Loads the waveform of the current track from the cache, extracting it on a miss
    val producer: suspend ProduceStateScope<List<Float>?>.() -> Unit = produce@{
        // Clears the previous waveform so it isn't shown while the new one loads.
        value = null
        // With no track the state stays null.
        val currentTrack = track ?: return@produce
        // Milliseconds become whole seconds by integer division, e.g. 215900 ms gives 215. This is
        // used only when the track has no duration of its own.
        val duration = (readPlaybackState(playbackState).durationMs / 1000).toInt()
        // The path lookup, cache setup and extraction run on the IO dispatcher, away from the
        // caller's thread.
        value = withContext(Dispatchers.IO) {
            val localPath = viewModel.trackFilePath(currentTrack.id)
            val cache = WaveformExtractor.getOrCreateWaveformCache(AppDirectories.cacheDir().toFile())
            cache.getOrCompute(currentTrack.id, localPath?.toFile()) { path ->
                val extractor = WaveformExtractor.getOrCreateInstance()
                    ?: return@getOrCompute FloatArray(0)
                // A missing extractor or a null extraction result gives an empty array instead.
                extractor.extractWaveform(path, currentTrack.duration ?: duration) ?: FloatArray(0)
            }
        }
    }
}
