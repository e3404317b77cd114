package app.renlevo.desktop.tui

import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * Timestamped log of messages shown to the user, keeping at most [capacity]
 * entries.
 */
class MessageLog(private val capacity: Int = 200) {

    data class Entry(val at: LocalTime, val text: String, val kind: EntryKind)

    enum class EntryKind { ORDINARY, PLAYBACK, TROUBLE }

    private val entries = ArrayDeque<Entry>()

    private var lastAddedMillis: Long = 0

    @Synchronized
    fun append(text: String, kind: EntryKind) {
        // An exact repeat of the last message replaces it instead of stacking up.
        if (entries.lastOrNull()?.text == text) entries.removeLast()

        // A replaced repeat moves to the end with the new time and kind.
        entries.addLast(Entry(LocalTime.now(), text, kind))
        // Drop the oldest entries until the capacity holds. A capacity of 0 keeps nothing.
        while (entries.size > capacity) entries.removeFirst()
        lastAddedMillis = System.currentTimeMillis()
    }

    @Synchronized
    fun getEntries(): List<Entry> = entries.toList()

    @Synchronized
    fun getRecent(count: Int): List<Entry> = entries.takeLast(count)

    /** True when the log has entries and the last one was added less than 90 seconds before [now]. */
    @Synchronized
    fun wasRecentlyWritten(now: Long = System.currentTimeMillis()): Boolean =
        entries.isNotEmpty() && (now - lastAddedMillis) < 90_000L

    fun formatEntry(entry: Entry): String =
        "[${entry.at.format(timeFormat)}] ${entry.text}"

    companion object {
        private val timeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")
    }
}
