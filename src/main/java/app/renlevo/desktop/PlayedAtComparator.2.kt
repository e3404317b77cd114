package app.renlevo.desktop

import app.renlevo.desktop.data.RecordedPlay

class PlayedAtComparator : Comparator<RecordedPlay> {
    /**
     * Arguments are swapped so a later playedAtMs sorts first, giving newest first.
     */
    override fun compare(a: RecordedPlay, b: RecordedPlay) = compareValues(b.playedAtMs, a.playedAtMs)
}
