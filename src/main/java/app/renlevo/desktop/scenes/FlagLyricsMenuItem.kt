package app.renlevo.desktop.scenes

import app.renlevo.android.model.LyricsFlagLabels
import app.renlevo.android.model.FlagSource
import app.renlevo.android.model.LyricsCacheHolder
import app.renlevo.android.model.Track

/** Menu item that flags the track; null when the track cannot be flagged or no flag source is available. */
fun flagLyricsMenuItem(track: Track): MenuEntry.Item? {
  if (!FlagSource.isFlaggable(track)) return null
  val source = LyricsCacheHolder.flagSource() ?: return null
  // The label is taken from isFlagged once, when the item is built; running the action does not
  // update it.
  return MenuEntry.Item(
      label = LyricsFlagLabels.label(source.isFlagged(track.id)),
      onClick = { if (source.isFlagged(track.id)) source.remove(track.id) else source.flag(track) },
  )
}
