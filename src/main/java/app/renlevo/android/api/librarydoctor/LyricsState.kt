package app.renlevo.android.api.librarydoctor

import app.renlevo.android.model.librarydoctor.LyricsFound
import app.renlevo.android.model.librarydoctor.LyricsLeftOut
import app.renlevo.android.model.librarydoctor.LyricsLookupOutcome

/**
 * The state of one lyrics run: the songs found, the songs left out, and the
 * counters.
 */
class LyricsState {

    val songs: MutableList<LyricsFound> = ArrayList()
    /**
     * Entries whose reason is SERVER_DID_NOT_ANSWER are left out of countResolved.
     */
    val unfixable: MutableList<LyricsLeftOut> = ArrayList()

    var songsRead: Int = 0

    var songsChecked: Int = 0

    var serverAsked: Int = 0

    var finished: Boolean = false

    /**
     * Added in countResolved on top of songs and unfixable.
     */
    var lrclibFound: Int = 0

    var lrclibAsked: Int = 0

    /** Songs found, songs left out for any reason but a silent server, and songs found on LRCLIB. */
    fun countResolved(): Int = songs.size + unfixable.count { it.reason !== LyricsLookupOutcome.SERVER_DID_NOT_ANSWER } + lrclibFound
}
