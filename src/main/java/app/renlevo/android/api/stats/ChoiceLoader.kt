package app.renlevo.android.api.stats

import app.renlevo.android.api.librarydoctor.NavidromeServerPlay
import java.util.concurrent.CancellationException

/**
 * Decides whether to report on the server's or the local history. The server's history is used
 * whenever it returns any plays. The local DB is used instead when [localOnly] is set, when there
 * is no [serverFetch], or when the server fails or returns nothing.
 */
internal object ChoiceLoader {

    /** The chosen history. [fromServer] is true only when the plays came from the server. */
    data class Choice<T>(val plays: List<T>, val fromServer: Boolean)

    suspend fun <T> loadChoices(
        localOnly: Boolean,
        serverFetch: (suspend () -> List<NavidromeServerPlay>?)?,
        toPlay: (NavidromeServerPlay) -> T,
        localFetch: suspend () -> List<T>,
    ): Choice<T> {
        if (!localOnly && serverFetch != null) {
            val serverRows = try {
                serverFetch()
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine stops; any other exception counts as a
                // failed fetch and falls back to local history.
                if (e is CancellationException) throw e
                null
            }
            // A null or empty list from the server falls through to the local fetch rather than
            // reporting no plays.
            if (!serverRows.isNullOrEmpty()) {
                return Choice(
                    serverRows.map(toPlay),
                    fromServer = true,
                )
            }
        }
        return Choice(localFetch(), fromServer = false)
    }
}
