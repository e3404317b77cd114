package app.renlevo.android.api

import java.io.IOException

/**
 * Builds a callback that stars or unstars an item on the paired server.
 */
object StarActionFactory {

    /**
     * @param api Resolves the server's [SubsonicApi], or null when no server is paired.
     * @return A suspend function that stars or unstars [itemId] of a [kind].
     */
    fun create(api: () -> SubsonicApi?): suspend (kind: FavoriteKind, itemId: String, starred: Boolean) -> Unit =
        { kind, itemId, starred ->
            val server = api() ?: throw IOException(NOT_CONFIGURED)
            val type = kind.starKind
            if (starred) server.starItems(itemId, type) else server.unstarItems(itemId, type)
        }

    /**
     * Message of the IOException thrown when no server resolves; ErrorClassifier treats any
     * IOException as transient.
     */
    private const val NOT_CONFIGURED = "No server is paired."
}
