package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

/** One lyric-search hit: a track plus a matched lyric line. */
data class LyricSearchHit(val track: Track, val line: String)
