package app.renlevo.desktop

import app.renlevo.android.api.BatchRatingResult
import app.renlevo.android.api.LyricsRepository
import app.renlevo.android.api.ResolveResult
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Short feedback notices, published on a shared flow.
 */
object Notices {

    /** What kind of event a notice reports. */
    enum class NoticeKind { SKIPPED, DONE, RATED, RATING_CLEARED, RATING_QUEUED, RATING_REFUSED, LYRICS, UNREACHABLE, SAVING, SENT_TO, RECEIVED_FROM, SEND_FAILED, FAILED, INFO }

    /** One notice: its text and kind. */
    data class Notice(val text: String, val kind: NoticeKind)

    /** Room for notices not yet taken by a collector. */
    private const val BUFFER_CAPACITY = 8

    /**
     * With no replay, a notice emitted while no collector is subscribed is discarded. Under the
     * default overflow policy, tryEmit fails once eight notices are waiting.
     */
    private val mutableNotices = MutableSharedFlow<Notice>(extraBufferCapacity = BUFFER_CAPACITY)

    /** The posted notices, without replay. */
    val notices: SharedFlow<Notice> = mutableNotices

    /** The kinds that tell of a failure (the window's toast shows them with a warning). */
    val failures = setOf(NoticeKind.RATING_REFUSED, NoticeKind.UNREACHABLE, NoticeKind.SEND_FAILED, NoticeKind.FAILED)

    val instance: Notices get() = this

    fun post(text: String, kind: NoticeKind = NoticeKind.DONE) = postNotice(text, kind)

    /**
     * Posts [text] without suspending. A full buffer drops the notice.
     */
    fun postNotice(text: String, kind: NoticeKind = NoticeKind.DONE) {
        // The result of tryEmit is ignored, so a lost notice is never retried or reported.
        mutableNotices.tryEmit(Notice(text, kind))
    }

    /**
     * The wording of a rating notice for [count] songs with the given [status].
     */
    fun describeRatingResult(status: BatchRatingResult.RatingStatus, count: Int): String {
        // Only a count of exactly 1 is singular: 1 gives "1 song", 0 gives "0 songs" and 3 gives
        // "3 songs".
        val n = if (count == 1) "1 song" else "$count songs"
        // The when is exhaustive over the enum, so a new status will not compile until it gets
        // wording here and in toNoticeKind.
        return when (status) {
            BatchRatingResult.RatingStatus.RATED -> "Rated $n"
            BatchRatingResult.RatingStatus.CLEARED -> "Cleared the rating of $n"
            BatchRatingResult.RatingStatus.QUEUED -> "$n queued for the server"
            BatchRatingResult.RatingStatus.REFUSED -> "Could not rate $n"
        }
    }

    /** The notice kind for a rating [status]. */
    fun toNoticeKind(status: BatchRatingResult.RatingStatus): NoticeKind = when (status) {
        BatchRatingResult.RatingStatus.RATED -> NoticeKind.RATED
        BatchRatingResult.RatingStatus.CLEARED -> NoticeKind.RATING_CLEARED
        BatchRatingResult.RatingStatus.QUEUED -> NoticeKind.RATING_QUEUED
        BatchRatingResult.RatingStatus.REFUSED -> NoticeKind.RATING_REFUSED
    }

    /** The notice text for the outcome of a lyrics refresh. */
    fun describeLyricsResult(result: LyricsRepository.RefreshOutcome): String =
        when (result) {
            LyricsRepository.RefreshOutcome.REFRESHED -> "Lyrics refreshed"
            LyricsRepository.RefreshOutcome.NOTHING_FOUND -> "No lyrics are available for this track."
            LyricsRepository.RefreshOutcome.UNREACHABLE -> "Couldn't reach the server"
        }

    /**
     * The wording of a save state: where it saves from and, for albums, how many.
     */
    fun describeSaveState(state: ResolveResult): String =
        when (state) {
            // Not an external source, so there is nothing to describe.
            ResolveResult.NotExternal -> ""
            is ResolveResult.Saving -> "Saving to your library from ${state.source.displayName}"
            // singular for a single album
            is ResolveResult.SavingAlbums -> "Saving ${state.count} ${if (state.count == 1) "album" else "albums"} from ${state.source.displayName}"
            ResolveResult.Failed -> "Couldn't save to your library"
        }
}
