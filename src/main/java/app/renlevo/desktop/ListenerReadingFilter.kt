/*
 * Passes the user play count through ConditionalLogic.valueIfEnabled and returns null when the
 * reading is left empty.
 */
package app.renlevo.desktop

import app.renlevo.android.model.ConditionalLogic

/** Apply the user-plays enabled-flag filter to a [ListenerReading]. */
fun applyUserPlaysFilter(reading: ListenerReading?, enabled: Boolean): ListenerReading? {
    if (reading == null) return null
    val value = ConditionalLogic.valueIfEnabled(reading.userPlays, enabled)
    val filtered = reading.copy(
        userPlays = value,
        userPlaysPending = reading.userPlaysPending && enabled,
    )
    // Empty means count and userPlays are both null and nothing is pending.
    return if (filtered.isEmpty) null else filtered
}
