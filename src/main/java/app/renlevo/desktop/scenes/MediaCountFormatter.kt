/*
 * Joins album and song counts into one label, or returns null when neither appears.
 */
package app.renlevo.desktop.scenes

object MediaCountFormatter {
  fun formatCounts(albums: Int?, songs: Int? = null): String? {
    val parts = mutableListOf<String>()
    albums?.takeIf { it > 0 }?.let {
      parts += if (it == 1) "1 Album" else "${formatNumber(it)} Albums"
    }
    // Songs keep zero, giving "0 Songs", while albums drop it.
    songs?.let { songCount ->
      parts += if (songCount == 1) "1 Song" else "${formatNumber(songCount)} Songs"
    }
    return parts.takeIf { it.isNotEmpty() }?.joinToString(" · ")
  }

  private fun formatNumber(value: Int): String {
    // Default-locale grouping, so 1234 may read 1,234.
    return String.format("%,d", value)
  }
}
