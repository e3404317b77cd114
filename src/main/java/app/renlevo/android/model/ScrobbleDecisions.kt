/*
 * Decides whether a scrobble is sent and whether to star the track, which happens only if it isn't
 * already starred. The ignore flag suppresses sending unless forceSend is set.
 */
package app.renlevo.android.model

object ScrobbleDecisions {
    sealed interface ScrobbleDecision {
        data class Send(val star: Boolean) : ScrobbleDecision
        data object Ignore : ScrobbleDecision
    }

    fun decide(
        alreadyStarred: Boolean,
        ignore: Boolean,
    ): ScrobbleDecision =
        if (ignore) ScrobbleDecision.Ignore else ScrobbleDecision.Send(!alreadyStarred)

    fun decideWithStar(
        alreadyStarred: Boolean,
        ignore: Boolean,
        forceSend: Boolean,
    ): ScrobbleDecision =
        if (forceSend) ScrobbleDecision.Send(!alreadyStarred) else decide(alreadyStarred, ignore)
}
