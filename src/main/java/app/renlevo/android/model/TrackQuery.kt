/*
 * Describes how a play count is obtained. resolve calls only the fetcher its state names, so None
 * and Known call neither.
 */
package app.renlevo.android.model

sealed class TrackQuery {
    data object None : TrackQuery()
    data object AskLastFm : TrackQuery()
    data object AskServer : TrackQuery()
    data class Known(val value: MyPlayCount?) : TrackQuery()

    val isAsking: Boolean
        get() = this is AskLastFm || this is AskServer

    suspend fun resolve(lastFm: suspend () -> Long?, navidrome: suspend () -> Long?): MyPlayCount? {
        return when (this) {
            None -> null
            is Known -> value
            // Fetched counts of zero or less resolve to null.
            AskLastFm -> PlayCountResolver.toPlayCount(lastFm(), MyPlayCountSource.LASTFM)
            AskServer -> PlayCountResolver.toPlayCount(navidrome(), MyPlayCountSource.NAVIDROME)
        }
    }
}
