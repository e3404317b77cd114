package app.renlevo.android.model.librarydoctor

// What is known about "x of N" totals on one album's discs.
sealed class TotalsInfo {
    /**
     * TrackTotal is tied to one disc; DiscTotal covers the whole album.
     */
    data class TrackTotal(val disc: Int, val totals: List<Int>, val tracks: Int) : TotalsInfo()
    data class DiscTotal(val totals: List<Int>, val discs: Int) : TotalsInfo()
}
