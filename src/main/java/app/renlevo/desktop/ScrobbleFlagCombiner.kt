/*
 * With a session key, the result follows whether the session is playing (a null session gives
 * false); otherwise it returns enabled.
 */
package app.renlevo.desktop

import app.renlevo.android.model.JukeboxStatus

private class ScrobbleFlagCombiner {
    suspend fun createAndInvoke(
        enabled: Boolean,
        sessionKey: String?,
        session: JukeboxStatus?,
    ): Boolean = if (sessionKey != null) session?.playing ?: false else enabled
}
