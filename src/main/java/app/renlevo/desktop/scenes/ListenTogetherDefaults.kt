package app.renlevo.desktop.scenes

import app.renlevo.android.api.link.TogetherSession

/** The running program's Listen Together session, for the views that are not handed one (the bar's transport gate). */
object ListenTogetherDefaults {
    @Volatile var current: TogetherSession? = null

    fun session(): TogetherSession? = current
}
