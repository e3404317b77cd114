/*
 * Decides where a track's play count comes from and wraps raw counts as MyPlayCount. Null or
 * non-positive counts become null.
 */
package app.renlevo.android.model

object PlayCountResolver {
    fun toPlayCount(count: Long?, source: MyPlayCountSource): MyPlayCount? =
        if (count == null || count <= 0) null else MyPlayCount(count, source)

    /**
     * Without Last.fm, Navidrome is used regardless of preference.
     */
    fun resolveSource(preferred: MyPlayCountSource, hasLastFm: Boolean): MyPlayCountSource =
        if (hasLastFm) preferred else MyPlayCountSource.NAVIDROME

    fun resolveState(
        includeCount: Boolean,
        preferred: MyPlayCountSource,
        hasLastFm: Boolean,
        navidromeCount: Long?,
    ): TrackQuery {
        if (!includeCount) return TrackQuery.None
        return when (resolveSource(preferred, hasLastFm)) {
            MyPlayCountSource.LASTFM -> TrackQuery.AskLastFm
            // A non-null Navidrome count becomes Known, so 0 gives Known(null). Only a null count
            // asks the server.
            MyPlayCountSource.NAVIDROME -> navidromeCount
                ?.let { TrackQuery.Known(toPlayCount(it, MyPlayCountSource.NAVIDROME)) }
                ?: TrackQuery.AskServer
        }
    }
}
