/*
 * Builds the sleep-timer menu and formats remaining time for display. sleepTimerItems adds, in
 * order, a cancel entry while a timer runs, a start entry naming the current timer, an optional
 * end-of-track entry, then every SleepTimerPreset.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.CountGate

fun sleepTimerItems(
    isActive: Boolean,
    activeMinutes: Int?,
    onCancel: () -> Unit,
    onPreset: (minutes: Int) -> Unit,
    onEndOfTrack: () -> Unit,
    includeEndOfTrack: Boolean = false,
): List<MenuEntry> =
    buildList {
        if (isActive) {
            add(MenuEntry.MenuItem("Cancel Sleep Timer", onClick = onCancel))
            add(MenuEntry.MenuDivider)
        }
        // Start item that labels the timer it would set; 0 stands for end of track.
        val startMinutes = activeMinutes?.let { CountGate.gateCount(it, includeEndOfTrack) }
        // A null startMinutes also takes this branch. findByMinutes(null) matches no preset, so no
        // start item appears, as with any unmatched value.
        if (startMinutes != 0) {
            SleepTimerPreset.findByMinutes(startMinutes)?.let { preset ->
                add(MenuEntry.MenuItem("Start (${preset.label})", onClick = { onPreset(preset.minutes) }))
                add(MenuEntry.MenuDivider)
            }
        } else {
            add(MenuEntry.MenuItem("Start (End of Track)", onClick = onEndOfTrack))
            add(MenuEntry.MenuDivider)
        }
        if (CountGate.passesGate(0, includeEndOfTrack)) {
            add(MenuEntry.MenuItem("End of Track", onClick = onEndOfTrack))
        }
        SleepTimerPreset.entries.forEach { preset ->
            add(MenuEntry.MenuItem(preset.label, onClick = { onPreset(preset.minutes) }))
        }
    }

/** Renders a duration as "H hr m min" / "M min" / "S sec". */
fun formatDuration(millis: Long): String {
    // Negative input clamps to 0, giving "0 sec"; sub-second remainders are truncated.
    val totalSeconds = (millis / 1000L).coerceAtLeast(0L)
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    return when {
        // Example: 3,725,000 ms is 3725 s, giving "1 hr 2 min"; seconds are dropped from a minute
        // upward.
        totalSeconds >= 3600 -> "$hours hr $minutes min"
        totalSeconds >= 60 -> "$minutes min"
        else -> "$seconds sec"
    }
}
