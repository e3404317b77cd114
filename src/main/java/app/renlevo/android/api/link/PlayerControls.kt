/*
 * Declares the playback operations a player exposes: transport, queue editing, shuffle, repeat,
 * volume and a snapshot of its state.
 */
package app.renlevo.android.api.link

import app.renlevo.android.model.RadioStation
import app.renlevo.android.model.RepeatMode
import app.renlevo.android.model.connect.StateMapper

interface PlayerControls {
    fun play()
    fun pause()
    fun seekTo(positionMs: Long)
    fun skipNext()
    fun skipPrevious()
    fun stop()
    fun release()

    fun enqueue(items: List<String>, index: Int, delayMs: Long)
    /**
     * Forwards to the three-argument form with a zero delay.
     */
    fun enqueue(items: List<String>, index: Int) = enqueue(items, index, 0L)
    fun replaceQueue(items: List<String>, shuffle: Boolean)
    fun removeItems(indices: List<Int>)
    fun moveItems(indices: List<Int>, to: Int)

    fun setShuffle(shuffle: Boolean)
    fun setRepeatMode(mode: RepeatMode)
    fun setVolume(volume: Float)

    /**
     * The timestamp defaults to the current wall-clock time in milliseconds, and the result may be
     * null.
     */
    fun mirror(timestamp: Long = System.currentTimeMillis()): StateMapper.Mirror?
    fun isPlaying(): Boolean
    fun refresh() {}

    /**
     * Players that do not override this report false.
     */
    fun playRadio(station: RadioStation): Boolean = false
}
