package app.renlevo.desktop.scenes

import app.renlevo.android.model.FadeDurations

/** Function reference to [FadeDurations.formatSeconds] bound to [fades]. */
class EnglishLabelRef(private val fades: FadeDurations) : (Double) -> String {
    fun format(seconds: Double): String = fades.formatSeconds(seconds)

    /**
     * Calling the instance is the same as calling format with the bound fades.
     */
    override fun invoke(seconds: Double): String = format(seconds)
}
