package app.renlevo.desktop.scenes

import app.renlevo.android.api.link.TogetherSession

/**
 * The running program's Listen Together session, for the views that are not handed one (the bar's
 * transport gate, Settings' Listen Together rows).
 */
object ListenTogetherProvider {
    @Volatile var session: TogetherSession? = null

    fun current(): TogetherSession? = session
}
