/*
 * Stores the two trial marks in a java.util.prefs node as encoded longs under fixed keys, and
 * decodes them back on read. Any failure is swallowed: a failed read returns empty marks, and a
 * failed write is dropped.
 */
package app.renlevo.desktop.licensing

import java.util.prefs.Preferences

class PreferencesTrialStore(private val node: Preferences = Preferences.userRoot().node("app/renlevo/display")) : TrialMarkStore {
  override fun read(): TrialMarks =
    runCatching {
      TrialMarks(
        trialStartedEpochDay = decode(node.getLong(SLOT_START, 0L)),
        highestSeenEpochDay = decode(node.getLong(SLOT_SEEN, 0L)),
      )
    }.getOrDefault(TrialMarks())

  override fun write(marks: TrialMarks) {
    runCatching {
      // A null mark leaves whatever is already stored in that key untouched rather than clearing
      // it.
      marks.trialStartedEpochDay?.let { node.putLong(SLOT_START, encode(it)) }
      marks.highestSeenEpochDay?.let { node.putLong(SLOT_SEEN, encode(it)) }
      node.flush()
    }
  }

  /**
   * Kotlin applies the multiplication before the infix xor, so this is (day * 7919) xor mask;
   * decode undoes both steps in reverse order.
   */
  private fun encode(day: Long): Long = day * ENCODE_MULTIPLIER xor ENCODE_MASK

  private fun decode(stored: Long): Long? {
    // 0 is the default for a slot that was never written.
    if (stored == 0L) return null
    val day = (stored xor ENCODE_MASK) / ENCODE_MULTIPLIER
    // A decoded day of zero or less is treated as not recorded.
    return day.takeIf { it > 0 }
  }

  private companion object {
    private const val SLOT_START = "scale"
    private const val SLOT_SEEN = "gamma"
    private const val ENCODE_MULTIPLIER = 7919L
    private const val ENCODE_MASK = 0x5DEECE66DL
  }
}
