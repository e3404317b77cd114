/*
 * Sealed set of playback commands. Each fixes its name string through the constructor, so callers
 * can read name without a when. Cases without arguments are data objects and the rest are data
 * classes, so two actions with equal fields compare equal.
 */
package app.renlevo.android.model.connect

import app.renlevo.android.model.RepeatMode
import app.renlevo.android.model.json.SendToPayload

/** Playback actions, each carrying its action name. */
sealed class PlaybackAction(val name: String) {
    data object Play : PlaybackAction("play")
    data object Pause : PlaybackAction("pause")
    data object Toggle : PlaybackAction("toggle")
    data object Next : PlaybackAction("next")
    data object Previous : PlaybackAction("previous")
    data class Seek(val positionMs: Long) : PlaybackAction("seek")
    data class Volume(val volume: Int) : PlaybackAction("volume")
    data class Shuffle(val on: Boolean) : PlaybackAction("shuffle")
    /**
     * Its name is repeat, not the class name.
     */
    data class SetRepeat(val mode: RepeatMode) : PlaybackAction("repeat")
    /**
     * Jump, QueueRemove and QueueMove are the cases isIndexBased reports; QueueInsert addresses
     * entries by id instead.
     */
    data class Jump(val index: Int) : PlaybackAction("jump")
    data class QueueInsert(val ids: List<String>, val next: Boolean) : PlaybackAction("queueInsert")
    data class QueueRemove(val indices: List<Int>) : PlaybackAction("queueRemove")
    data class QueueMove(val from: List<Int>, val to: Int) : PlaybackAction("queueMove")
    data object Stop : PlaybackAction("stop")
    data class Transfer(val payload: SendToPayload) : PlaybackAction("transfer")

    /** True for actions that address queue entries by index. */
    val isIndexBased: Boolean
        get() = this is Jump || this is QueueRemove || this is QueueMove
}
