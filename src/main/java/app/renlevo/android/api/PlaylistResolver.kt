package app.renlevo.android.api

import java.io.IOException
import java.util.concurrent.CancellationException

object PlaylistResolver {

    /** Result of resolving the playlists a smart playlist references. */
    data class Resolution(
        /** Playlists that were read (possibly empty), keyed by exact playlist id. */
        val members: Map<String, Set<String>>,
        /** Playlists that could not be read, in deterministic (sorted) order. */
        val unreadablePlaylistIds: List<String> = emptyList(),
        val unreadablePlaylistReasons: Map<String, String> = emptyMap(),
    )

    /**
     * Resolves every reference independently, in deterministic id order.
     * Cancellation always rethrows.
     *
     * @param onUnreadable Diagnostics sink; defaults to stderr.
     */
    suspend fun resolveMembers(
        requestedIds: Set<String>,
        resolver: suspend (String) -> Collection<String>,
        onUnreadable: (diagnostic: String) -> Unit = { logToStderr(it) },
    ): Resolution {
        if (requestedIds.isEmpty()) return Resolution(emptyMap())
        val members = mutableMapOf<String, Set<String>>()
        val unreadableReasons = linkedMapOf<String, String>()
        // Sorting makes the resolver call order and the diagnostic order repeatable. Each id has
        // its own try, so one failure never skips the ids after it.
        for (id in requestedIds.sorted()) {
            try {
                // Duplicate track ids returned by the resolver collapse into one entry.
                members[id] = resolver(id).toSet()
            } catch (error: CancellationException) {
                throw error
            } catch (throwable: Throwable) {
                // A failed id is left out of members and appears only in the unreadable list and
                // reasons. Reasons go through the user-facing formatter, while diagnostics use
                // describeError.
                unreadableReasons[id] = ErrorMessageFormatter.describeForUser(throwable)
                onUnreadable(describePlaylistFailure(id, throwable))
            }
        }
        return Resolution(members, unreadableReasons.keys.sorted(), unreadableReasons)
    }

    private fun logToStderr(message: String) {
        System.err.println(message)
    }

    /** Maps a getPlaylist failure to a one-line diagnostic naming the exact playlist. */
    fun describePlaylistFailure(playlistId: String, throwable: Throwable): String {
        val reason = describeError(throwable)
        return "[SMART_PLAYLISTS] smart playlist rule: getPlaylist failed for playlist " +
            "$playlistId: $reason"
    }

    /**
     * The first matching branch wins, so a type must be listed before any broader type that also
     * matches it.
     */
    fun describeError(throwable: Throwable): String = when (throwable) {
        is ApiErrors.ServerErrorException -> "APIError ${throwable.code}: ${throwable.serverMessage}"
        is ApiErrors.HttpStatusException -> "HTTP ${throwable.code}"
        is ApiErrors.NetworkException ->
            "network failure (${throwable.cause?.javaClass?.simpleName ?: "unknown"})"
        is ApiErrors.ApiException -> "unparseable response"
        is ApiErrors.ResponseTooLargeException -> "too large (${throwable.bytes} bytes)"
        is ApiErrors.InvalidUrlException -> "bad server address"
        is IOException -> throwable.javaClass.simpleName
        else -> {
            // Messages that contain a URL are left out; only the class name is reported.
            val message = throwable.message
            if (message != null && "://" !in message) "${throwable.javaClass.simpleName}: $message"
            else throwable.javaClass.simpleName
        }
    }
}
