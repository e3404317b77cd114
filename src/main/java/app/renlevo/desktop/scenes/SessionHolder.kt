package app.renlevo.desktop.scenes

import app.renlevo.android.api.link.TogetherSession

/** The current Listen Together session, if any. */
object SessionHolder {
    /**
     * Volatile so that a session set on one thread is seen at once by others.
     */
    @Volatile
    var session: TogetherSession? = null
}
