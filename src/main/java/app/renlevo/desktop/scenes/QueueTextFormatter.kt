/*
 * Formats saved play queue text: song counts, subtitles and an optional source label.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.SavedPlayQueue

object QueueTextFormatter {
    fun songs(count: Int): String = if (count == 1) "1 song" else "$count songs"

    fun describeQueue(queue: SavedPlayQueue): String = SavedPlayQueue.buildSubtitle(queue, ::songs)

    /**
     * Returns null when the label is empty or repeats the queue name.
     */
    fun visibleSourceLabel(queue: SavedPlayQueue): String? = queue.sourceLabel.takeIf { it.isNotEmpty() && it != queue.name }
}
