/*
 * Socket timeout whose message names the getStarred2 deadline in milliseconds.
 */
package app.renlevo.android.model

import java.net.SocketTimeoutException

class StarredTimeoutException(deadlineMs: Long) : SocketTimeoutException(
    "the shared getStarred2 did not answer within ${deadlineMs}ms",
)
